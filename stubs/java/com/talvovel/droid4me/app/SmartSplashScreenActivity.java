// Replacement for the maker's droid4me splash screen base class, written from its callers.
package com.talvovel.droid4me.app;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;

/**
 * The first screen: it retrieves its business object (on a worker thread under the asynchronous policy), then,
 * through the runnable given to {@link #onRetrieveBusinessObjectsCustomOver(Object, Runnable)}, marks itself as
 * initialized, starts the intent whose redirection led to it (or else {@link #getNextActivity()}) and finishes.
 */
public abstract class SmartSplashScreenActivity<AggregateClass, BusinessObjectClass>
    extends Activity
    implements Smartable<AggregateClass>
{

  private static final Map<String, Boolean> initialized = new HashMap<>();

  /**
   * @return null when the given screen has not been marked in this process, the mark otherwise
   */
  public static Boolean isInitialized(Class<? extends Activity> activityClass)
  {
    synchronized (initialized)
    {
      return initialized.get(activityClass.getName());
    }
  }

  public static void markAsInitialized(Class<? extends Activity> activityClass, boolean isInitialized)
  {
    synchronized (initialized)
    {
      initialized.put(activityClass.getName(), isInitialized);
    }
  }

  private final AppInternals.StateContainer<AggregateClass> stateContainer = new AppInternals.StateContainer<>(this, null);

  private BusinessObjectClass businessObject;

  private boolean over;

  private final Runnable finishRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      stateContainer.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          if (isFinishing())
          {
            return;
          }
          markAsInitialized(SmartSplashScreenActivity.this.getClass(), true);
          final Intent callingIntent = ActivityController.extractCallingIntent(SmartSplashScreenActivity.this);
          startActivity(callingIntent != null ? callingIntent : new Intent(SmartSplashScreenActivity.this, getNextActivity()));
          finish();
        }
      });
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    final Intent redirection = stateContainer.computeRedirection();
    stateContainer.onLifeCycleEvent(InterceptorEvent.onSuperCreateBefore);
    super.onCreate(savedInstanceState);
    if (redirection != null)
    {
      stateContainer.stop();
      startActivity(redirection);
      finish();
      return;
    }
    stateContainer.onLifeCycleEvent(InterceptorEvent.onCreate);
    if (requiresExternalStorage() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
    {
      stateContainer.stop();
      onNoExternalStorage();
      return;
    }
    onRetrieveDisplayObjects();
    stateContainer.registerBroadcastListeners(this);
    stateContainer.onLifeCycleEvent(InterceptorEvent.onCreateDone);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    stateContainer.onLifeCycleEvent(InterceptorEvent.onStart);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    stateContainer.onLifeCycleEvent(InterceptorEvent.onResume);
    stateContainer.onResume();
  }

  @Override
  protected void onPause()
  {
    stateContainer.onLifeCycleEvent(InterceptorEvent.onPause);
    stateContainer.onPause();
    super.onPause();
  }

  @Override
  protected void onStop()
  {
    stateContainer.onLifeCycleEvent(InterceptorEvent.onStop);
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    stateContainer.onLifeCycleEvent(InterceptorEvent.onDestroy);
    stateContainer.onDestroy();
    super.onDestroy();
  }

  /**
   * @return whether the screen needs a mounted external storage
   */
  protected boolean requiresExternalStorage()
  {
    return false;
  }

  /**
   * Called instead of the loading when {@link #requiresExternalStorage()} and no external storage is mounted.
   */
  protected void onNoExternalStorage()
  {
  }

  /**
   * @return the screen opened when no redirected intent is waiting
   */
  protected abstract Class<? extends Activity> getNextActivity();

  /**
   * Called during {@link #onCreate(Bundle)}, before any content view is set.
   */
  protected abstract void onRetrieveDisplayObjectsCustom();

  protected abstract BusinessObjectClass onRetrieveBusinessObjectsCustom()
      throws BusinessObjectUnavailableException;

  /**
   * Called on the UI thread once the business object is retrieved and the display objects are fulfilled; the
   * screen goes on when {@code finishRunnable} is run (from any thread).
   */
  protected void onRetrieveBusinessObjectsCustomOver(BusinessObjectClass businessObject, Runnable finishRunnable)
  {
    finishRunnable.run();
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    onRetrieveDisplayObjectsCustom();
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws BusinessObjectUnavailableException
  {
    businessObject = onRetrieveBusinessObjectsCustom();
  }

  @Override
  public void onBusinessObjectsRetrieved()
  {
  }

  @Override
  public void onFulfillDisplayObjects()
  {
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    if (over == false)
    {
      over = true;
      onRetrieveBusinessObjectsCustomOver(businessObject, finishRunnable);
    }
  }

  @Override
  public AggregateClass getAggregate()
  {
    return stateContainer.getAggregate();
  }

  @Override
  public void setAggregate(AggregateClass aggregate)
  {
    stateContainer.setAggregate(aggregate);
  }

  @Override
  public Handler getHandler()
  {
    return stateContainer.getHandler();
  }

  @Override
  public boolean isAlive()
  {
    return stateContainer.isAlive();
  }

  @Override
  public void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Runnable onOver, boolean immediately)
  {
    stateContainer.refreshBusinessObjectsAndDisplay(retrieveBusinessObjects, onOver, immediately);
  }

}

// Replacement for the maker's droid4me internals shared by its activities and fragments, written from the callers
// of those classes.
package com.talvovel.droid4me.app;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * What the framework's activities and fragments share.
 */
public final class AppInternals
{

  private static final Logger log = LoggerFactory.getInstance(AppInternals.class);

  /**
   * The state of one activity or fragment: its aggregate, its broadcast listeners, and the running of its
   * {@link LifeCycle}: the business objects are loaded when the component is first resumed, then the display objects
   * are fulfilled (the first time) and synchronized on the UI thread; later loads come from
   * {@link #refreshBusinessObjectsAndDisplay(boolean, Runnable, boolean)}.
   */
  public static final class StateContainer<AggregateClass>
  {

    private final Smartable<AggregateClass> smartable;

    /**
     * Null for an activity, the fragment otherwise.
     */
    private final Fragment fragment;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final boolean asynchronous;

    private final boolean sendLoadingIntent;

    private final List<BroadcastReceiver> localReceivers = new ArrayList<>();

    private final List<BroadcastReceiver> nativeReceivers = new ArrayList<>();

    private Context receiversContext;

    private AggregateClass aggregate;

    private volatile boolean destroyed;

    private boolean redirected;

    private boolean resumed;

    private boolean lifeCycleStarted;

    private boolean fulfilled;

    private boolean loading;

    private boolean refreshPending;

    private boolean refreshPendingRetrieve;

    private Runnable refreshPendingOnOver;

    public StateContainer(Smartable<AggregateClass> smartable, Fragment fragment)
    {
      this.smartable = smartable;
      this.fragment = fragment;
      asynchronous = smartable.getClass().isAnnotationPresent(LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy.class);
      sendLoadingIntent = smartable.getClass().isAnnotationPresent(AppPublics.SendLoadingIntentAnnotation.class);
    }

    public AggregateClass getAggregate()
    {
      return aggregate;
    }

    public void setAggregate(AggregateClass aggregate)
    {
      this.aggregate = aggregate;
    }

    public Handler getHandler()
    {
      return handler;
    }

    public Activity getActivity()
    {
      return fragment == null ? (Activity) smartable : fragment.getActivity();
    }

    /**
     * Hands the event to the application's interceptor, unless the activity has been redirected.
     */
    public void onLifeCycleEvent(InterceptorEvent event)
    {
      if (redirected == false)
      {
        ActivityController.getInstance().onLifeCycleEvent(getActivity(), fragment, event);
      }
    }

    /**
     * Asks the redirector about the activity (to be called before {@code super.onCreate()}).
     *
     * @return the intent to start once {@code super.onCreate()} is done, or null
     */
    public Intent computeRedirection()
    {
      final Intent intent = ActivityController.getInstance().computeRedirection(getActivity());
      redirected = intent != null;
      return intent;
    }

    /**
     * Prevents the life cycle from running (the component gives up during its creation).
     */
    public void stop()
    {
      lifeCycleStarted = true;
      destroyed = true;
    }

    public boolean isAlive()
    {
      final Activity activity = getActivity();
      return destroyed == false && redirected == false && activity != null && activity.isFinishing() == false && (fragment == null || fragment.isAdded());
    }

    private boolean canDisplay()
    {
      return isAlive() && (fragment == null || fragment.getView() != null);
    }

    /**
     * Registers the component's listeners: the {@link AppPublics.BroadcastListenersProvider} ones when it is one,
     * otherwise the {@link AppPublics.BroadcastListenerProvider} one.
     */
    public void registerBroadcastListeners(Context context)
    {
      if (context == null || redirected)
      {
        return;
      }
      receiversContext = context;
      if (smartable instanceof AppPublics.BroadcastListenersProvider)
      {
        final AppPublics.BroadcastListenersProvider provider = (AppPublics.BroadcastListenersProvider) smartable;
        for (int index = 0; index < provider.getBroadcastListenersCount(); index++)
        {
          register(context, provider.getBroadcastListener(index));
        }
      }
      else if (smartable instanceof AppPublics.BroadcastListenerProvider)
      {
        register(context, ((AppPublics.BroadcastListenerProvider) smartable).getBroadcastListener());
      }
    }

    private void register(Context context, final AppPublics.BroadcastListener listener)
    {
      final IntentFilter intentFilter = listener == null ? null : listener.getIntentFilter();
      if (intentFilter == null)
      {
        return;
      }
      final BroadcastReceiver receiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          listener.onReceive(intent);
        }
      };
      if (usesNativeBroadcast(listener))
      {
        if (Build.VERSION.SDK_INT >= 33)
        {
          context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
          context.registerReceiver(receiver, intentFilter);
        }
        nativeReceivers.add(receiver);
      }
      else
      {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        localReceivers.add(receiver);
      }
    }

    private static boolean usesNativeBroadcast(AppPublics.BroadcastListener listener)
    {
      try
      {
        final Method method = listener.getClass().getMethod("getIntentFilter");
        return method.isAnnotationPresent(AppPublics.UseNativeBroadcast.class);
      }
      catch (NoSuchMethodException exception)
      {
        return false;
      }
    }

    public void unregisterBroadcastListeners()
    {
      if (receiversContext == null)
      {
        return;
      }
      for (BroadcastReceiver receiver : localReceivers)
      {
        LocalBroadcastManager.getInstance(receiversContext).unregisterReceiver(receiver);
      }
      for (BroadcastReceiver receiver : nativeReceivers)
      {
        try
        {
          receiversContext.unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException exception)
        {
          // Already unregistered
        }
      }
      localReceivers.clear();
      nativeReceivers.clear();
      receiversContext = null;
    }

    public void onResume()
    {
      resumed = true;
      if (lifeCycleStarted == false)
      {
        lifeCycleStarted = true;
        refresh(true, null);
      }
      else if (refreshPending)
      {
        refreshPending = false;
        final boolean retrieve = refreshPendingRetrieve;
        final Runnable onOver = refreshPendingOnOver;
        refreshPendingRetrieve = false;
        refreshPendingOnOver = null;
        refresh(retrieve, onOver);
      }
    }

    public void onPause()
    {
      resumed = false;
    }

    /**
     * The fragment's view was destroyed: a new view is fulfilled again once the fragment is resumed.
     */
    public void onViewDestroyed()
    {
      lifeCycleStarted = false;
      fulfilled = false;
    }

    public void onDestroy()
    {
      destroyed = true;
      unregisterBroadcastListeners();
    }

    public void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Runnable onOver, boolean immediately)
    {
      if (immediately == false && resumed == false)
      {
        // Done once the component is resumed
        refreshPending = true;
        refreshPendingRetrieve |= retrieveBusinessObjects;
        refreshPendingOnOver = chain(refreshPendingOnOver, onOver);
        return;
      }
      refresh(retrieveBusinessObjects, onOver);
    }

    private static Runnable chain(final Runnable first, final Runnable second)
    {
      if (first == null || second == null)
      {
        return first == null ? second : first;
      }
      return new Runnable()
      {
        @Override
        public void run()
        {
          first.run();
          second.run();
        }
      };
    }

    private void refresh(final boolean retrieveBusinessObjects, final Runnable onOver)
    {
      if (Looper.myLooper() != Looper.getMainLooper())
      {
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            refresh(retrieveBusinessObjects, onOver);
          }
        });
        return;
      }
      if (isAlive() == false)
      {
        return;
      }
      if (loading)
      {
        // Run again once the current load is over
        refreshPending = true;
        refreshPendingRetrieve |= retrieveBusinessObjects;
        refreshPendingOnOver = chain(refreshPendingOnOver, onOver);
        return;
      }
      loading = true;
      if (retrieveBusinessObjects)
      {
        onLifeCycleEvent(InterceptorEvent.onRetrieveBusinessObjectsStarted);
        sendLoadingIntent(true);
      }
      final Runnable retrieval = new Runnable()
      {
        @Override
        public void run()
        {
          if (retrieveBusinessObjects)
          {
            try
            {
              smartable.onRetrieveBusinessObjects();
              smartable.onBusinessObjectsRetrieved();
            }
            catch (Throwable throwable)
            {
              runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  onLoadOver(retrieveBusinessObjects, false);
                }
              });
              if (log.isWarnEnabled())
              {
                log.warn("The business objects of '" + smartable.getClass().getName() + "' could not be retrieved", throwable);
              }
              ActivityController.getInstance().handleException(true, getActivity(), fragment, throwable);
              return;
            }
          }
          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              display(retrieveBusinessObjects, onOver);
            }
          });
        }
      };
      if (asynchronous && retrieveBusinessObjects)
      {
        SmartCommands.execute(retrieval);
      }
      else
      {
        retrieval.run();
      }
    }

    private void display(boolean retrieveBusinessObjects, Runnable onOver)
    {
      if (canDisplay() == false)
      {
        onLoadOver(retrieveBusinessObjects, false);
        return;
      }
      try
      {
        if (fulfilled == false)
        {
          fulfilled = true;
          smartable.onFulfillDisplayObjects();
        }
        smartable.onSynchronizeDisplayObjects();
      }
      catch (Throwable throwable)
      {
        onLoadOver(retrieveBusinessObjects, false);
        ActivityController.getInstance().handleException(true, getActivity(), fragment, throwable);
        return;
      }
      onLoadOver(retrieveBusinessObjects, true);
      if (onOver != null)
      {
        onOver.run();
      }
    }

    private void onLoadOver(boolean retrieveBusinessObjects, boolean displayed)
    {
      loading = false;
      if (displayed)
      {
        onLifeCycleEvent(InterceptorEvent.onSynchronizeDisplayObjectsDone);
      }
      if (retrieveBusinessObjects)
      {
        sendLoadingIntent(false);
      }
      if (refreshPending && (resumed || isAlive() == false))
      {
        refreshPending = false;
        final boolean retrieve = refreshPendingRetrieve;
        final Runnable onOver = refreshPendingOnOver;
        refreshPendingRetrieve = false;
        refreshPendingOnOver = null;
        refresh(retrieve, onOver);
      }
    }

    private void sendLoadingIntent(boolean isLoading)
    {
      final Activity activity = getActivity();
      if (sendLoadingIntent && activity != null)
      {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(AppPublics.UI_LOAD_ACTION).putExtra(
            AppPublics.UI_LOAD_ACTION_LOADING, isLoading).putExtra(AppPublics.UI_LOAD_ACTION_COMPONENT,
            smartable.getClass().getName()));
      }
    }

    public void runOnUiThread(Runnable runnable)
    {
      if (Looper.myLooper() == Looper.getMainLooper())
      {
        runnable.run();
      }
      else
      {
        handler.post(runnable);
      }
    }

  }

  private AppInternals()
  {
  }

}

// Replacement for the maker's droid4me AppCompat activity base class, written from its callers.
package com.talvovel.droid4me.support.v7.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;
import com.talvovel.droid4me.app.AppInternals;
import com.talvovel.droid4me.app.Smartable;

/**
 * An AppCompat activity which follows the {@link com.talvovel.droid4me.LifeCycle}: the redirector is asked first (a
 * redirected activity starts the redirection and finishes), the aggregate is created by the interceptor before
 * {@code super.onCreate()}, then {@link #onRetrieveDisplayObjects()} runs within {@link #onCreate(Bundle)}, the
 * broadcast listeners are registered until {@link #onDestroy()}, and the business objects are loaded when the
 * activity is first resumed.
 */
public abstract class SmartAppCompatActivity<AggregateClass>
    extends AppCompatActivity
    implements Smartable<AggregateClass>
{

  private final AppInternals.StateContainer<AggregateClass> stateContainer = new AppInternals.StateContainer<>(this, null);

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
  public void onBusinessObjectsRetrieved()
  {
  }

  @Override
  public void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Runnable onOver, boolean immediately)
  {
    stateContainer.refreshBusinessObjectsAndDisplay(retrieveBusinessObjects, onOver, immediately);
  }

}

// Replacement for the maker's droid4me fragment base class, written from its callers.
package com.talvovel.droid4me.support.v4.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;
import com.talvovel.droid4me.app.AppInternals;
import com.talvovel.droid4me.app.Smartable;

/**
 * A fragment which follows the {@link com.talvovel.droid4me.LifeCycle}: the aggregate is created by the interceptor
 * before {@code super.onCreate()}, the broadcast listeners are registered from {@link #onCreate(Bundle)} to
 * {@link #onDestroy()}, {@link #onRetrieveDisplayObjects()} runs in {@link #onViewCreated(View, Bundle)}, and the
 * business objects are loaded when the fragment is first resumed with this view.
 */
public abstract class SmartFragment<AggregateClass>
    extends Fragment
    implements Smartable<AggregateClass>
{

  private final AppInternals.StateContainer<AggregateClass> stateContainer = new AppInternals.StateContainer<>(this, this);

  public SmartFragment()
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    stateContainer.onLifeCycleEvent(InterceptorEvent.onSuperCreateBefore);
    super.onCreate(savedInstanceState);
    stateContainer.onLifeCycleEvent(InterceptorEvent.onCreate);
    stateContainer.registerBroadcastListeners(getActivity());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    onRetrieveDisplayObjects();
    stateContainer.onLifeCycleEvent(InterceptorEvent.onCreateDone);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    stateContainer.onLifeCycleEvent(InterceptorEvent.onStart);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    stateContainer.onLifeCycleEvent(InterceptorEvent.onResume);
    stateContainer.onResume();
  }

  @Override
  public void onPause()
  {
    stateContainer.onLifeCycleEvent(InterceptorEvent.onPause);
    stateContainer.onPause();
    super.onPause();
  }

  @Override
  public void onStop()
  {
    stateContainer.onLifeCycleEvent(InterceptorEvent.onStop);
    super.onStop();
  }

  @Override
  public void onDestroyView()
  {
    stateContainer.onViewDestroyed();
    super.onDestroyView();
  }

  @Override
  public void onDestroy()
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

  /**
   * @return the application's default shared preferences
   */
  public SharedPreferences getPreferences()
  {
    final Context context = requireContext();
    return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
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

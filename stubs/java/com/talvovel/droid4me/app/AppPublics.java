// Replacement for the maker's droid4me public contracts for broadcasts, written from their callers.
package com.talvovel.droid4me.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * Broadcast listeners that the framework registers for the life of an activity or fragment (from its creation to its
 * destruction), on the application's {@link com.talvovel.droid4me.support.v4.content.LocalBroadcastManager}, or on
 * the context itself when {@link IntentFilter getIntentFilter()} carries {@link UseNativeBroadcast}.
 */
public final class AppPublics
{

  /**
   * The local broadcast sent before and after the business objects of a component marked with
   * {@link SendLoadingIntentAnnotation} are loaded.
   */
  public static final String UI_LOAD_ACTION = "com.talvovel.droid4me.action.UI_LOAD";

  /**
   * A boolean extra of {@link #UI_LOAD_ACTION}: true when the load starts, false when it is over.
   */
  public static final String UI_LOAD_ACTION_LOADING = "loading";

  /**
   * A string extra of {@link #UI_LOAD_ACTION}: the class name of the component.
   */
  public static final String UI_LOAD_ACTION_COMPONENT = "component";

  /**
   * Put on an activity or fragment class: {@link #UI_LOAD_ACTION} is broadcast around its loads.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @Inherited
  public @interface SendLoadingIntentAnnotation
  {

  }

  /**
   * Put on {@link BroadcastListener#getIntentFilter()}: the listener is registered on the context (system
   * broadcasts) rather than on the local broadcast manager.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface UseNativeBroadcast
  {

  }

  public interface BroadcastListener
  {

    /**
     * @return the intents listened to; null means no registration
     */
    IntentFilter getIntentFilter();

    /**
     * Called on the UI thread.
     */
    void onReceive(Intent intent);

  }

  /**
   * A component with one listener.
   */
  public interface BroadcastListenerProvider
  {

    BroadcastListener getBroadcastListener();

  }

  /**
   * A component with several listeners; it takes precedence over {@link BroadcastListenerProvider}.
   */
  public interface BroadcastListenersProvider
  {

    int getBroadcastListenersCount();

    BroadcastListener getBroadcastListener(int index);

  }

  private AppPublics()
  {
  }

}

/*
 * Hooks into activity lifecycle events to drive a background detector and to keep a process-wide
 * count of open activities other than the deeplink dispatcher and splash screen. Only
 * activity-level events reach this logic; fragment events (non-null object) go to the superclass
 * and nothing else. onCreate increments and onDestroy decrements the static counter, so it stays
 * balanced only when each counted activity gets both events. Resume and pause go to the
 * BackgroundDetectorHandler, which is built with this instance as its visibility listener. Coming
 * back to the foreground starts a guarded configuration refresh whose failures are logged and
 * reported instead of thrown.
 */
package com.evdarix.standalone.app.giepresse.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evdarix.standalone.app.giepresse.DeeplinkDispatcherActivity;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.EpresseApplication.EpresseExceptionHandler;
import com.evdarix.standalone.app.giepresse.EpresseSplashScreenActivity;
import com.talvovel.backgrounddetector.BackgroundDetectorCallback;
import com.talvovel.backgrounddetector.BackgroundDetectorHandler;
import com.talvovel.backgrounddetector.BackgroundDetectorHandler.OnVisibilityChangedListener;
import com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;
import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.SmartCommands.GuardedCommand;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAggregate;
import com.talvovel.droid4me.ext.app.ActivityAnnotations.ActivityAnnotation;
import com.talvovel.droid4me.ext.app.ActivityAnnotations.FragmentAnnotation;
import com.talvovel.droid4me.ext.app.ActivityInterceptor;
import com.talvovel.droid4me.ext.app.FragmentAggregate;

public final class EpresseInterceptor
    extends ActivityInterceptor implements OnVisibilityChangedListener {
    /**
     * Bundle key under which BusinessObjectsContainer saves and restores its exception across
     * instance-state cycles.
     */
    public static final String KEY_EXCEPTION = "businessObjectUnavailableException";

    /**
     * Holds an optional exception raised when a business object cannot be retrieved.
     */
    public static final class BusinessObjectsContainer {

        /**
         * Null when no failure was recorded.
         */
        public BusinessObjectUnavailableException exception;

        public void setException(BusinessObjectUnavailableException exception) {
            this.exception = exception;
        }

        /**
         * Rethrows the stored instance as-is, so a retrieval failure recorded earlier surfaces at
         * the point of use; does nothing while the field is null.
         */
        public void checkException()
            throws BusinessObjectUnavailableException {
            if (exception != null) {
                throw exception;
            }
        }

        /**
         * A null bundle leaves the current value untouched, while a bundle without the key resets
         * it to null, because getSerializable returns null for a missing key.
         */
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                exception = (BusinessObjectUnavailableException) savedInstanceState.getSerializable(KEY_EXCEPTION);
            }
        }

        /**
         * Nothing is written when no exception is held, which is why a later restore from this
         * bundle reads null.
         */
        public void onSaveInstanceState(Bundle outState) {
            if (exception != null) {
                outState.putSerializable(KEY_EXCEPTION, exception);
            }
        }

    }

    /**
     * Handles the events for the application background detection
     */
    public BackgroundDetectorHandler backgroundDetectorHandler = new BackgroundDetectorHandler(
        new BackgroundDetectorCallback(0, this));
    /**
     * Registers the number of Activities that are currently not finished and which are neither the {@link DeeplinkDispatcherActivity}
     * nor the {@link EpresseSplashScreenActivity}
     */
    public static int userVisibleActivityCount = 0;

    /**
     * Example: after creating activities A and B and destroying A, the count is 1, so this returns
     * true.
     */
    public static boolean isAnActivityStillOpened() {
        return userVisibleActivityCount > 0;
    }

    public static int getUserVisibleActivityCount() {
        return userVisibleActivityCount;
    }

    /**
     * Returns right after the superclass call for fragment events or a null activity, so counting
     * and visibility tracking only ever see activity-level events.
     */
    @Override public void onLifeCycleEvent(Activity activity, Object object, InterceptorEvent event) {
        super.onLifeCycleEvent(activity, object, event);
        if (object != null || activity == null) {
            return;
        }
        if (event == InterceptorEvent.onResume) {
            backgroundDetectorHandler.onActivityResumed(activity);
        } else if (event == InterceptorEvent.onCreate) {
            // The same two-class exclusion is repeated in the onDestroy branch, so the dispatcher
            // and splash screen never change the count in either direction.
            if (!(activity instanceof DeeplinkDispatcherActivity) && !(activity instanceof EpresseSplashScreenActivity)) {
                if (log.isDebugEnabled()) {
                    log.debug("DeepLink - Incrementing user visible activity count because of " + activity.getLocalClassName());
                }
                EpresseInterceptor.userVisibleActivityCount++;
            }
        } else if (event == InterceptorEvent.onPause) {
            backgroundDetectorHandler.onActivityPaused(activity);
        } else if (event == InterceptorEvent.onDestroy) {
            if (!(activity instanceof DeeplinkDispatcherActivity) && !(activity instanceof EpresseSplashScreenActivity)) {
                if (log.isDebugEnabled()) {
                    log.debug("DeepLink - Decrementing user visible activity count because of " + activity.getLocalClassName());
                }
                EpresseInterceptor.userVisibleActivityCount--;
            }
        }
    }

    @Override public void onAppGoesToBackground(Context context) {
        if (log.isDebugEnabled()) {
            log.debug("the app goes to background");
        }
    }

    @Override public void onAppGoesToForeground(final Context context) {
        if (log.isDebugEnabled()) {
            log.debug("the app goes to foreground");
        }

        // Exceptions thrown from runGuarded are handed to onThrowable below instead of propagating
        // to the caller.
        SmartCommands.execute(new GuardedCommand<Context>(context) {
            @Override public void runGuarded()
                throws Exception {
                EpresseApplication.getConfigurationAndUpdate(false);
            }

            @Override public Throwable onThrowable(Throwable throwable) {
                if (ActivityController.Interceptor.log.isWarnEnabled()) {
                    ActivityController.Interceptor.log.warn("Cannot retrieve the configuration file", throwable);
                }
                // The failure is reported through the application exception handler
                EpresseExceptionHandler exceptionHandler = (EpresseExceptionHandler) ActivityController.getInstance().getExceptionHandler();
                exceptionHandler.reportIssueIfNecessary(true, throwable);
                return null;
            }
        });
    }

    /**
     * Creates a new EpresseActivityAggregate on every call, passing the activity, its aggregated
     * Smartable and the annotation through unchanged.
     */
    @Override public ActivityAggregate<? extends SmartApplication> instantiateActivityAggregate(Activity activity, Smartable aggregated,
                                                                                                ActivityAnnotation annoation) {
        return new EpresseActivityAggregate(activity, aggregated, annoation);
    }

    @Override public FragmentAggregate<? extends SmartApplication, ? extends Activity> instantiateFragmentAggregate(Smartable aggregated,
                                                                                                                    FragmentAnnotation fragmentAnnotation) {
        return new EpresseFragmentAggregate(aggregated, fragmentAnnotation);
    }

}

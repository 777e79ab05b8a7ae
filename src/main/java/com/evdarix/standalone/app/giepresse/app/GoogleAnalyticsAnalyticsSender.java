package com.evdarix.standalone.app.giepresse.app;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.talvovel.analytics.BasisAnalytics;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.ActivityController.Interceptor.InterceptorEvent;
import com.talvovel.droid4me.support.v4.app.SmartFragment;

import java.util.Map;

/**
 * Allows to report analytics events related to a Google analytics tracking identifier.
 */
public class GoogleAnalyticsAnalyticsSender
    extends BasisAnalytics.BasisAnalyticsSender<Map<String, String>> {

    /**
     * This attribute indicates whether the Google analytics reporting should be performed, according to the user's will.
     */
    public boolean isEnabled;

    /**
     * Tracker bound to the tracking identifier given at construction.
     */
    public final Tracker mTracker;

    /**
     * isEnabled starts with the value passed here and is updated whenever setEnabled is called.
     */
    public GoogleAnalyticsAnalyticsSender(Context context, boolean enabled, String trackingId) {
        super(enabled);
        isEnabled = enabled;
        // The Google analytics tracker is retrieved
        mTracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
    }

    /**
     * Keeps the local flag in step with the parent state; every send in this class checks only the
     * local flag.
     */
    @Override public void setEnabled(Context context, boolean isEnabled) {
        super.setEnabled(context, isEnabled);
        this.isEnabled = isEnabled;
    }

    /**
     * The {@link ActivityController.Interceptor} instance allows to notify the current activity lifecycle phases.
     *
     * @param activity the activity which raised the {@link ActivityController.Interceptor.InterceptorEvent} instance, if not {@code null}
     * @param object if not {@code null} then contains the {@link Fragment} which triggered this {@link ActivityController.Interceptor.InterceptorEvent} event
     * @param event the lifecycle event which is transmitted
     */
    @Override public void onLifeCycleEvent(Activity activity, Object object, InterceptorEvent event) {
        if (object == null) {
            if (event == InterceptorEvent.onResume) {
            }
        } else {
            // A fragment is reported as a screen only once it is created, attached to an activity
            // and annotated with a non-empty tag.
            if (event == InterceptorEvent.onCreateDone && object instanceof SmartFragment) {
                SmartFragment smartFragment = (SmartFragment) object;

                if (smartFragment.getActivity() != null) {
                    AnalyticsLogger.AnalyticsTagLoggerAnnotation annotation = object.getClass().getAnnotation(AnalyticsLogger.AnalyticsTagLoggerAnnotation.class);
                    if (annotation != null) {
                        final String analyticsTag = annotation.tag();
                        if (analyticsTag != null && !analyticsTag.isEmpty()) {
                            onStartActivity(smartFragment.getActivity(), analyticsTag, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when an event has to be logged.
     *
     * @param context the context in which the event happens
     * @param message the name of the event to be reported
     * @param customizedFields can be used to define custom fields associated to the event or parameters associated to the message
     */
    @Override
    public void logEvent(final Context context, final String message, Map<String, String> customizedFields) {
        // The current tracker name is updated
        mTracker.setScreenName(message);

        // Sending an event
        Map<String, String> hitParameters = new HitBuilders.EventBuilder().setAction(message).build();
        // Custom fields are merged last, so they override the built action value for the same key.
        if (customizedFields != null) {
            hitParameters.putAll(customizedFields);
        }
        if (isEnabled) {
            mTracker.send(hitParameters);
        }
    }

    /**
     * Logs an error toward Google analytics.
     *
     * @param context the context in which the error happens
     * @param message the name of the error to be reported
     * @param customizedFields can be used to define custom fields associated to the error or parameters associated to the message
     */
    @Override public void logError(Context context, String message, Map<String, String> customizedFields) {
        // Custom fields are not sent with error hits.
        if (isEnabled) {
            mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(message).build());
        }
    }

    /**
     * A specific event is reported when this method is called.
     *
     * @param javaActivity the activity which raised the action
     * @param action the name of the action to be reported
     * @param customizedFields can be used to define custom fields associated to the event
     */
    @Override public void onStartActivity(Activity javaActivity, String action, final Map<String, String> customizedFields) {
        // The current tracker name is updated
        mTracker.setScreenName(action);
        // The screen view goes out under the screen name just set.
        if (isEnabled) {
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override public void onEndActivity(Activity activity) {
    }

    /**
     * Send an "event" to Google analytics.
     */
    public void logEvent(final String action, final String category, final String label, final Long value) {
        final HitBuilders.EventBuilder eventHit = new HitBuilders.EventBuilder();
        if (category != null) {
            eventHit.setCategory(category);
        }
        if (action != null) {
            eventHit.setAction(action);
        }
        // The label is set even when null, unlike category, action and value.
        eventHit.setLabel(label);
        if (value != null) {
            eventHit.setValue(value);
        }
        if (isEnabled) {
            mTracker.send(eventHit.build());
        }
    }

}

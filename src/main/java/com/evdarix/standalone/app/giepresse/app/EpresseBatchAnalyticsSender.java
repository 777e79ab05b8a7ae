/*
 * Sends screen-opening events to Batch and turns Batch in-app messages off or on for each activity
 * being created. On start, each plain activity event is reported under the class's simple name,
 * and a separate screen event is sent from the AsyncAnalyticsRetriever name or the tag annotation.
 * Stop and destroy are forwarded only for activity events, not for fragment ones. Every screen
 * event is logged under a single event name with the tag as its label.
 */
package com.evdarix.standalone.app.giepresse.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.batch.android.Batch;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.EpresseSplashScreenActivity;
import com.evdarix.standalone.app.giepresse.InternalWebViewActivity;
import com.evdarix.standalone.app.giepresse.PreReaderActivity;
import com.evdarix.standalone.app.giepresse.WebViewActivity;
import com.evdarix.standalone.app.giepresse.WelcomeActivity;
import com.talvovel.analytics.BatchAnalyticsSender;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.ActivityController;

/**
 * Reacts to start, stop and destroy, where EpresseAnalyticsSender reacts to resume and pause.
 */
public class EpresseBatchAnalyticsSender
    extends BatchAnalyticsSender
{

  public EpresseBatchAnalyticsSender(boolean shouldSendFragmentEvents)
  {
    super(shouldSendFragmentEvents);
  }

  @Override
  public void onLifeCycleEvent(Activity activity, Object context, ActivityController.Interceptor.InterceptorEvent event)
  {
    if (event == ActivityController.Interceptor.InterceptorEvent.onSuperCreateBefore)
    {
      // Do-not-disturb is switched on for the splash, pre-reader, welcome and both web view
      // activities and switched off for any other activity, so each created activity resets it.
      Batch.Messaging
          .setDoNotDisturbEnabled(activity instanceof EpresseSplashScreenActivity || activity instanceof PreReaderActivity || activity instanceof WelcomeActivity || activity instanceof WebViewActivity || activity instanceof InternalWebViewActivity);
    }

    if (event == ActivityController.Interceptor.InterceptorEvent.onStart)
    {
      // A null context marks an activity's own event; fragment events skip the activity tracking
      // here and in the stop and destroy branches.
      if (activity != null && context == null)
      {
        onStartActivity(activity, activity.getClass().getSimpleName(), null);
      }

      AnalyticsLogger.AnalyticsTagLoggerAnnotation analyticsTagLogger = null;
      EpresseAnalyticsSender.AsyncAnalyticsRetriever retriever = null;
      Object contextWithAnnotation = null;
      // Like EpresseAnalyticsSender, a fragment context is used before the activity for the
      // annotation and the retriever.
      if (context instanceof Fragment)
      {
        contextWithAnnotation = context;
        analyticsTagLogger = contextWithAnnotation.getClass().getAnnotation(AnalyticsLogger.AnalyticsTagLoggerAnnotation.class);
        if (context instanceof EpresseAnalyticsSender.AsyncAnalyticsRetriever)
        {
          retriever = (EpresseAnalyticsSender.AsyncAnalyticsRetriever) context;
        }
      }
      else if (activity != null)
      {
        contextWithAnnotation = activity;
        analyticsTagLogger = contextWithAnnotation.getClass().getAnnotation(AnalyticsLogger.AnalyticsTagLoggerAnnotation.class);
        if (activity instanceof EpresseAnalyticsSender.AsyncAnalyticsRetriever)
        {
          retriever = (EpresseAnalyticsSender.AsyncAnalyticsRetriever) activity;
        }
      }
      if (retriever != null)
      {
        // The disabled annotation stops only the retriever path; a screen without a retriever is
        // governed by its tag alone.
        boolean shouldMoveOn = contextWithAnnotation.getClass().getAnnotation(AnalyticsLogger.AnalyticsDisabledLoggerAnnotation.class) == null;
        if (shouldMoveOn)
        {
          Bundle dictionary = retriever.getAnalyticsExtraInfo();

          String analyticsTag = retriever.getAnalyticsScreenName();
          // Unlike EpresseAnalyticsSender, an empty name also falls back to the tag, so a
          // retriever returning "" on a screen tagged "home" sends "home".
          if (TextUtils.isEmpty(analyticsTag))
          {
            if (analyticsTagLogger != null)
            {
              analyticsTag = analyticsTagLogger.tag();
            }
          }
          // Nothing is sent when both the runtime name and the tag are empty or missing.
          if (!TextUtils.isEmpty(analyticsTag))
          {
            sendOpenScreenEvent(analyticsTag, dictionary);
          }
        }
      }
      else if (analyticsTagLogger != null && !TextUtils.isEmpty(analyticsTagLogger.tag()))
      {
        // Without a retriever the tag is sent with no extras.
        sendOpenScreenEvent(analyticsTagLogger.tag(), null);
      }
    }
    else if (event == ActivityController.Interceptor.InterceptorEvent.onStop)
    {
      // Only activity events end the tracking started above, so fragments do not close their
      // host's session.
      if (activity != null && context == null)
      {
        onEndActivity(activity);
      }
    }
    else if (event == ActivityController.Interceptor.InterceptorEvent.onDestroy)
    {
      // Destroy is forwarded just for activity events, like stop.
      if (activity != null && context == null)
      {
        onDestroyActivity(activity);
      }
    }
  }

  @Override
  public void sendOpenScreenEvent(String analyticsTag, Bundle dictionary)
  {
    // The event name is the constant's enum name, and the screen tag is passed as the event's
    // label together with any extras.
    logEvent(EpresseApplication.BatchEventName.ouverture_ecran.name(), analyticsTag, dictionary);
  }
}

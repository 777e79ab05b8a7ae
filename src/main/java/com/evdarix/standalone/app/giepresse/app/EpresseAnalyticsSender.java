/*
 * Fans out each analytics call to a Firebase sender and a Crashlytics sender through the combined
 * sender's list. Screen views are sent on resume and closed on pause. The screen name comes first
 * from a screen that implements AsyncAnalyticsRetriever, then from its tag annotation. The
 * Crashlytics sender is also kept in a field so that the user identifier can be set on it alone.
 */
package com.evdarix.standalone.app.giepresse.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.talvovel.analytics.CombinedAnalyticsSender;
import com.talvovel.analytics.FirebaseAnalyticsSender;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.ActivityController;

/**
 * Sends all the analytics requests to several underlying senders ({@link FirebaseAnalyticsSender} and {@link CrashlyticsAnalyticsSender}).
 *
 */
public class EpresseAnalyticsSender
    extends CombinedAnalyticsSender<Bundle>
{

  /**
   * Kept apart from the list so that setUserIdentifier can reach it directly; it is also the
   * second entry in the list.
   */
  public final CrashlyticsAnalyticsSender crashlyticsAnalyticsSender;

  public EpresseAnalyticsSender(boolean shouldSendFragmentEvents)
  {
    super(shouldSendFragmentEvents);
    // Firebase is added before Crashlytics, so the combined sender calls the senders in that
    // order.
    analyticsSenderList.add(new FirebaseAnalyticsSender(shouldSendFragmentEvents));
    crashlyticsAnalyticsSender = new CrashlyticsAnalyticsSender(shouldSendFragmentEvents);

    analyticsSenderList.add(crashlyticsAnalyticsSender);
  }

  /**
   * Only the Crashlytics sender receives the identifier; Firebase does not.
   */
  public void setUserIdentifier(String identifier)
  {
    crashlyticsAnalyticsSender.setUserIdentifier(identifier);
  }

  /**
   * Implemented by activities or fragments whose screen name or extra data is known only at run
   * time.
   */
  public interface AsyncAnalyticsRetriever
  {
    /**
     * Returns the screen name to be used for analytics, depending on the data present in the entry.
     *
     * @return the screen name, if existing
     */
    String getAnalyticsScreenName();

    /**
     * Returns the data to be sent with the analytics request.
     *
     * @return a dictionary, if existing
     */
    Bundle getAnalyticsExtraInfo();
  }

  @Override
  public void onLifeCycleEvent(Activity activity, Object context, ActivityController.Interceptor.InterceptorEvent event)
  {
    if (event == ActivityController.Interceptor.InterceptorEvent.onResume)
    {
      AnalyticsLogger.AnalyticsTagLoggerAnnotation analyticsTagLogger = null;
      AsyncAnalyticsRetriever retriever = null;
      Object contextWithAnnotation = null;
      // A fragment context wins over the activity, so a fragment's resume is tagged with the
      // fragment's annotation and not the host activity's.
      if (context instanceof Fragment)
      {
        contextWithAnnotation = context;
        analyticsTagLogger = contextWithAnnotation.getClass().getAnnotation(AnalyticsLogger.AnalyticsTagLoggerAnnotation.class);
        if (context instanceof AsyncAnalyticsRetriever)
        {
          retriever = (AsyncAnalyticsRetriever) context;
        }
      }
      else if (activity != null)
      {
        contextWithAnnotation = activity;
        analyticsTagLogger = contextWithAnnotation.getClass().getAnnotation(AnalyticsLogger.AnalyticsTagLoggerAnnotation.class);
        if (activity instanceof AsyncAnalyticsRetriever)
        {
          retriever = (AsyncAnalyticsRetriever) activity;
        }
      }
      // With a retriever, the disabled annotation is honoured; without one, only the tag
      // annotation decides.
      if (retriever != null)
      {
        // A screen carrying the disabled annotation sends nothing on resume, even when it has a
        // tag.
        boolean shouldMoveOn = contextWithAnnotation.getClass().getAnnotation(AnalyticsLogger.AnalyticsDisabledLoggerAnnotation.class) == null;
        if (shouldMoveOn)
        {
          Bundle dictionary = retriever.getAnalyticsExtraInfo();

          String analyticsTag = retriever.getAnalyticsScreenName();
          // A null runtime name falls back to the annotation tag; for example a retriever
          // returning null on a screen tagged "home" sends "home" with the retriever's extras.
          if (analyticsTag != null)
          {
            onStartActivity(activity, analyticsTag, dictionary);
          }
          else if (analyticsTagLogger != null && !TextUtils.isEmpty(analyticsTagLogger.tag()))
          {
            onStartActivity(activity, analyticsTagLogger.tag(), dictionary);
          }
        }
      }
      else if (analyticsTagLogger != null && !TextUtils.isEmpty(analyticsTagLogger.tag()))
      {
        // Without a retriever no extras are sent, just the annotated tag.
        onStartActivity(activity, analyticsTagLogger.tag(), null);
      }
    }
    else if (event == ActivityController.Interceptor.InterceptorEvent.onPause)
    {
      // Every pause ends the activity, whether the event came from an activity or a fragment.
      onEndActivity(activity);
    }
  }
}

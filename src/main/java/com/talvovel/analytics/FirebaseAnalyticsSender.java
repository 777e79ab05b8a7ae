/*
 * Adapts analytics calls to Firebase Analytics. Event names have spaces turned into underscores,
 * and over-long string parameter values are cut before sending; user property names and values are
 * cut to their own limits. Errors, job events and job errors all become plain events. A screen
 * start sets the current screen and also logs an event named after it. Jobs are timed locally:
 * logStartJob stores a start timestamp in jobDuration, and logEndJob turns it into seconds and
 * logs one event named after the job.
 */
package com.talvovel.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalyticsSender
    extends BasisAnalytics.BasisExtendedAnalyticsSender<Bundle>
{


  public final static Logger log = LoggerFactory.getInstance(FirebaseAnalyticsSender.class);


  /**
   * Upper bound for string parameter values in logEvent; a longer value keeps only its first 100
   * characters.
   */
  public static final int MAX_CHARACTER_NUMBER_FOR_EVENT_PARAMETERS_VALUE = 100;

  /**
   * Used only in the truncation warning; parameter names themselves are never shortened.
   */
  public static final int MAX_CHARACTER_NUMBER_FOR_EVENT_PARAMETERS_NAME = 40;
  
  /**
   * Bounds for logUserProperty: names keep their first 24 characters and values their first 36.
   */
  public static final int MAX_CHARACTER_NUMBER_FOR_USER_ATTRIBUTES_NAME = 24;
  
  public static final int MAX_CHARACTER_NUMBER_FOR_USER_ATTRIBUTES_VALUE = 36;
  

  /**
   * Pending jobs keyed by job name. Each bundle holds the caller's parameters plus a duration
   * entry. That entry stores the start time in milliseconds until logEndJob replaces it with the
   * elapsed seconds.
   */
  public final Map<String, Bundle> jobDuration = new HashMap<String, Bundle>();

  public boolean devModeEnabled;

  public FirebaseAnalyticsSender(boolean isEnabled)
  {
    super(isEnabled);
  }

  @Override
  public void onLifeCycleEvent(Activity activity, Object activity2, ActivityController.Interceptor.InterceptorEvent event)
  {
    if (event == ActivityController.Interceptor.InterceptorEvent.onResume)
    {
      onResume(activity, activity2);
    } else if (event == ActivityController.Interceptor.InterceptorEvent.onPause)
    {
      onPause(activity, activity2);
    }
  }

  @Override
  public void logEvent(Context context, String name, Bundle bundle)
  {
    // String parameter values that are too long get truncated
    Bundle modifiedBundle = null;
    if (bundle != null)
    {
      // A copy is edited, so the caller's bundle is not changed. Non-string values are copied as
      // they are, and a null bundle stays null.
      modifiedBundle = new Bundle();
      modifiedBundle.putAll(bundle);
      for (String key : bundle.keySet())
      {
        final Object object = bundle.get(key);
        if (object instanceof String)
        {
          String stringObject = (String) object;
          // Example: a 150-character value is replaced by its first 100 characters, while a value
          // of exactly 100 is kept. The warning inside fires only in dev mode, and only when a
          // value is too long.
          if (stringObject.length() > MAX_CHARACTER_NUMBER_FOR_EVENT_PARAMETERS_VALUE)
          {
            if (devModeEnabled)
            {
              if (log.isWarnEnabled())
              {
                if (key.length() > MAX_CHARACTER_NUMBER_FOR_EVENT_PARAMETERS_NAME || stringObject.length() > MAX_CHARACTER_NUMBER_FOR_EVENT_PARAMETERS_VALUE)
                {
                  log.warn("Parameter value or name for event '" + name + "' was too long so it has been truncated");
                }
              }
            }
            if (stringObject.length() > MAX_CHARACTER_NUMBER_FOR_EVENT_PARAMETERS_VALUE)
            {
              stringObject = stringObject.substring(0, MAX_CHARACTER_NUMBER_FOR_EVENT_PARAMETERS_VALUE);
            }
            modifiedBundle.putString(key, stringObject);
          }
        }
      }
    }
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging the event with tag '" + name + "' and bundle='" + modifiedBundle + "'");
    }
    if (isEnabled == false)
    {
      // OK,we leave
      return;
    }
    // Truncation and tracing happen even when the sender is disabled; only the send is skipped. A
    // null name throws here when the sender is enabled.
    FirebaseAnalytics.getInstance(context).logEvent(name.replace(" ", "_"), modifiedBundle);
  }

  @Override
  public void logError(Context context, String errorName, Bundle bundle)
  {
    // Firebase gets errors as ordinary events, with the same name handling and truncation.
    logEvent(context, errorName, bundle);
  }

  @Override
  public void onStartActivity(Activity activity, String screenName, Bundle privateBundle)
  {
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging a session 'resume' with the tag '" + screenName + "' from the activity '" + activity.getClass().getName()
          + "' and with bundle='" + privateBundle + "'");
    }
    if (isEnabled == false)
    {
      // OK,we leave
      return;
    }
    String screenNameSanitized = null;
    if (screenName != null)
    {
      screenNameSanitized = screenName.replace(" ", "_");
    }
    // Each screen start also counts as an event, logged under the sanitised screen name.
    FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screenNameSanitized, null);
    logEvent(activity, screenNameSanitized, privateBundle);
  }

  /**
   * Firebase gets no end-of-screen call, so pause does nothing here.
   */
  @Override
  public void onEndActivity(Activity activity)
  {
    // Nothing to do
  }


  /**
   * Same tag choice as the other senders: the annotation tag, then getAnalyticsTag, then
   * computeDefaultEntityName on the original entity. A null from getEnabledEntity skips logging.
   */
  public void onResume(Activity activity, Object entity)
  {
    final Object enabledEntity = getEnabledEntity(activity, entity);
    if (enabledEntity == null)
    {
      return;
    }
    final AnalyticsLogger.AnalyticsTagLoggerAnnotation analyticsTagLoggerAnnotation = enabledEntity.getClass().getAnnotation(AnalyticsLogger.AnalyticsTagLoggerAnnotation.class);
    if (analyticsTagLoggerAnnotation != null && analyticsTagLoggerAnnotation.tag() != null)
    {
      onStartActivity(activity, analyticsTagLoggerAnnotation.tag(), null);
    } else if (enabledEntity instanceof AnalyticsLogger.AnalyticsTagLogger)
    {
      onStartActivity(activity, ((AnalyticsLogger.AnalyticsTagLogger) enabledEntity).getAnalyticsTag(), null);
    } else
    {
      onStartActivity(activity, computeDefaultEntityName(activity, entity), null);
    }
  }

  public void onPause(Activity activity, Object entity)
  {
    if (getEnabledEntity(activity, entity) == null)
    {
      return;
    }
    onEndActivity(activity);
  }


  public void logUserProperty(Context context, String key, String value)
  {
    // Firebase user attributes name have a limit of 24 chars
    final String keyTruncated = key.length() > MAX_CHARACTER_NUMBER_FOR_USER_ATTRIBUTES_NAME ? key.substring(0, MAX_CHARACTER_NUMBER_FOR_USER_ATTRIBUTES_NAME) : key;
    // Firebase user attributes value have a limit of 36 chars
    final String valueTruncated = value.length() > MAX_CHARACTER_NUMBER_FOR_USER_ATTRIBUTES_VALUE ? value.substring(0, MAX_CHARACTER_NUMBER_FOR_USER_ATTRIBUTES_VALUE) :  value;
    if (devModeEnabled)
    {
      if (log.isWarnEnabled())
      {
        // The warning compares the original lengths. For example, a 30-character name is reported
        // and sent as its first 24 characters.
        if (key.length() >MAX_CHARACTER_NUMBER_FOR_USER_ATTRIBUTES_NAME || value.length()>MAX_CHARACTER_NUMBER_FOR_USER_ATTRIBUTES_VALUE)
        {
          log.warn("User property name or value was too long so it has been truncated");
        }
      }
    }
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging the user property with name='" + keyTruncated + "' and value='" + valueTruncated + "'");
    }
    if (isEnabled == false)
    {
      // OK,we leave
      return;
    }
    FirebaseAnalytics.getInstance(context).setUserProperty(keyTruncated, valueTruncated);
  
  }

  @Override
  public void logUserProperties(Context context, Bundle bundle)
  {
    // Each value is turned into text with String.valueOf, so a missing value is sent as the string
    // null. A null bundle throws before any property is set.
    for (String key : bundle.keySet())
    {
      logUserProperty(context, key, String.valueOf(bundle.get(key)));
    }
  }

  @Override
  public void logEndJob(Context context, String jobName)
  {
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging the job end with tag '" + jobName + "'");
    }
    final Bundle jobInfo = jobDuration.get(jobName);
    // An end with no matching start, or a second end for the same job, finds no entry and logs
    // nothing.
    if (jobInfo == null)
    {
      // wrong use
      return;
    }
    Long startTime = jobInfo.getLong("duration");
    if (startTime != null)
    {
      // Duration is counted in whole seconds: a job started at 10000 ms and ended at 12500 ms
      // gives 2500 / 1000 = 2.
      jobInfo.putLong("duration", (System.currentTimeMillis() - startTime) / 1000);
      logEvent(context, jobName, jobInfo);
    }
    // cleaning in any case
    jobDuration.remove(jobName);
  }


  @Override
  public void logStartJob(Context context, String jobName, Bundle bundle)
  {
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging the job start with tag '" + jobName + "' and with bundle='" + bundle + "'");
    }
    // The start is recorded even when the sender is disabled; only the event sent from logEndJob
    // checks isEnabled. A second start with the same name replaces the first.
    Bundle jobInfo = new Bundle();
    if (bundle != null)
    {
      jobInfo.putAll(bundle);
    }
    jobInfo.putLong("duration", System.currentTimeMillis());
    jobDuration.put(jobName, jobInfo);
  }

  @Override
  public void logJobEvent(Context context, String name, String jobName, Bundle bundle)
  {
    logEvent(context, name, bundle);
  }

  @Override
  public void logJobError(Context context, String errorName, String jobName, Bundle bundle)
  {
    logError(context, errorName, bundle);
  }

  @Override
  public void enableDevelopmentLog(boolean enableDevelopmentLog)
  {
    devModeEnabled = enableDevelopmentLog;
  }

}

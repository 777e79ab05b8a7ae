/*
 * Forwards analytics calls to the Azure Engagement agent: session events, errors, jobs with their
 * own events and errors, screen sessions and app info. Each method follows the same order. It
 * writes an optional debug trace, returns early when the inherited isEnabled flag is false, then
 * calls the agent fetched for the context. Debug traces appear only after
 * enableDevelopmentLog(true) and when the logger allows debug. Activity lifecycle events go
 * through onLifeCycleEvent to onResume and onPause, which choose a screen tag and open or close
 * the agent's activity session.
 */
package com.talvovel.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.microsoft.azure.engagement.EngagementAgent;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

public class EngagementAnalyticsSender
    extends BasisAnalytics.BasisExtendedAnalyticsSender<Bundle>
{

  private static final Logger log = LoggerFactory.getInstance(EngagementAnalyticsSender.class);

  /**
   * False until enableDevelopmentLog is called. It gates only the debug traces, never whether data
   * is sent.
   */
  private boolean devModeEnabled;

  public EngagementAnalyticsSender(boolean isEnabled)
  {
    super(isEnabled);
  }

  @Override
  public void logStartJob(Context context, String jobName, Bundle bundle)
  {
    // Tracing comes before the enabled check, so with dev mode on, a disabled sender still logs
    // what it would have sent.
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging the job start with tag '" + jobName + "'");
    }
    if (isEnabled == false)
    {
      // OK,we leave
      return;
    }
    EngagementAgent.getInstance(context).startJob(jobName, bundle);
  }

  @Override
  public void logEndJob(Context context, String jobName)
  {
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging the job stop with tag '" + jobName + "'");
    }
    if (isEnabled == false)
    {
      // OK,we leave
      return;
    }
    EngagementAgent.getInstance(context).endJob(jobName);
  }

  /**
   * Unlike logEvent, this ties the event to the named job through sendJobEvent. The bundle is
   * printed in the trace through its toString.
   */
  @Override
  public void logJobEvent(Context context, String name, String jobName, Bundle bundle)
  {
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging an event with name ='" + name + "' for job with name '" + jobName + "' and with bundle='" + bundle + "'");
    }
    if (isEnabled == false)
    {
      // OK,we leave
      return;
    }
    EngagementAgent.getInstance(context).sendJobEvent(name, jobName, bundle);
  }

  @Override
  public void logJobError(Context context, String errorName, String jobName, Bundle bundle)
  {
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging an error with name ='" + errorName + "' for job with name '" + jobName + "' and with bundle='" + bundle + "'");
    }
    if (isEnabled == false)
    {
      // OK,we leave
      return;
    }
    EngagementAgent.getInstance(context).sendJobError(errorName, jobName, bundle);
  }






  @Override
  public void logEvent(Context context, String name, Bundle bundle)
  {
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging the event with tag '" + name + "'");
    }
    if (isEnabled == false)
    {
      // OK,we leave
      return;
    }
    EngagementAgent.getInstance(context).sendSessionEvent(name, bundle);
  }

  @Override
  public void logError(Context context, String errorName, Bundle bundle)
  {
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging the error with name '" + errorName + "'");
    }
    if (isEnabled == false)
    {
      // OK,we leave
      return;
    }
    EngagementAgent.getInstance(context).sendError(errorName, bundle);
  }

  @Override
  public void onStartActivity(Activity activity, String screenName, Bundle privateBundle)
  {
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging a session 'resume' with the tag '" + screenName + "' from the activity '" + activity.getClass().getName() + "'");
    }
    if (isEnabled == false)
    {
      // OK,we leave
      return;
    }
    // The agent is reached through the application context, while the activity itself is handed to
    // startActivity.
    EngagementAgent.getInstance(activity.getApplicationContext()).startActivity(activity, screenName, privateBundle);
  }

  @Override
  public void onEndActivity(Activity activity)
  {
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging a session 'pause' from the activity '" + activity.getClass().getName() + "'");
    }
    if (isEnabled == false)
    {
      // OK,we leave
      return;
    }
    EngagementAgent.getInstance(activity.getApplicationContext()).endActivity();
  }

  /**
   * Skips logging when getEnabledEntity returns null. The tag is the annotation's tag if present
   * and non-null, else getAnalyticsTag from an AnalyticsTagLogger, else computeDefaultEntityName
   * on the original entity argument. The private bundle is always null here.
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

  /**
   * Filtered by getEnabledEntity like onResume, so only entities that opened a session close one.
   */
  public void onPause(Activity activity, Object entity)
  {
    if (getEnabledEntity(activity, entity) == null)
    {
      return;
    }
    onEndActivity(activity);
  }

  /**
   * Events other than onResume and onPause fall through with no effect.
   */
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


  /**
   * User properties are sent as app info; the bundle is passed through without copying or
   * truncation.
   */
  @Override
  public void logUserProperties(Context context, Bundle properties)
  {
    if (devModeEnabled && log.isDebugEnabled())
    {
      log.debug("Logging userProperties changes with bundle='" + properties + "'");
    }
    if (isEnabled == false)
    {
      // OK,we leave
      return;
    }
    EngagementAgent.getInstance(context).sendAppInfo(properties);
  }

  @Override
  public void enableDevelopmentLog(boolean enableDevelopmentLog)
  {
    devModeEnabled = enableDevelopmentLog;
  }

}

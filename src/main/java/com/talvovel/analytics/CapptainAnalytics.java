/*
 * Routes analytics calls to the Capptain agent through a sender that can be switched off.
 * CapptainAnalyticsSender writes a debug trace for every call, then returns early when its
 * inherited isEnabled flag is false. Otherwise it fetches the agent for the given context and
 * forwards events, errors, jobs and screen sessions. It also works as an activity interceptor:
 * onLifeCycleEvent turns resume and pause into onResume and onPause, which pick a screen tag and
 * open or close the agent's activity session.
 */
package com.talvovel.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.analytics.AnalyticsSender;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.log.Logger;
import com.ubikod.capptain.android.sdk.CapptainAgent;

public final class CapptainAnalytics
{

  /**
   * Private, so the enclosing class cannot be instantiated; it only groups the nested types.
   */
  private CapptainAnalytics()
  {
  }

  /**
   * Adds job start and end to the AnalyticsSender contract. logEndJob names the job by the same
   * string that was passed to logStartJob.
   */
  public interface BasicCapptainAnalyticsSender<DictionaryType>
      extends AnalyticsSender<DictionaryType>
  {

    void logStartJob(Context context, String jobName, DictionaryType bundle);

    void logEndJob(Context context, String jobName);

  }

  public static class CapptainAnalyticsSender
      extends BasisAnalytics.BasisAnalyticsSender<Bundle>
      implements CapptainAnalytics.BasicCapptainAnalyticsSender<Bundle>, ActivityController.Interceptor
  {

    public CapptainAnalyticsSender(boolean isEnabled)
    {
      super(isEnabled);
    }

    @Override
    public void logStartJob(Context context, String jobName, Bundle bundle)
    {
      // The trace comes before the enabled check, so a disabled sender still shows in debug logs
      // what it would have sent.
      if (AnalyticsSender.log.isDebugEnabled())
      {
        AnalyticsSender.log.debug("Logging the job start with tag '" + jobName + "'");
      }
      if (isEnabled == false)
      {
        // OK,we leave
        return;
      }
      // The agent is looked up from the context on each call rather than kept in a field.
      CapptainAgent.getInstance(context).startJob(jobName, bundle);
    }

    @Override
    public void logEndJob(Context context, String jobName)
    {
      if (AnalyticsSender.log.isDebugEnabled())
      {
        AnalyticsSender.log.debug("Logging the job stop with tag '" + jobName + "'");
      }
      if (isEnabled == false)
      {
        // OK,we leave
        return;
      }
      CapptainAgent.getInstance(context).endJob(jobName);
    }

    @Override
    public void logEvent(Context context, String name, Bundle bundle)
    {
      if (AnalyticsSender.log.isDebugEnabled())
      {
        AnalyticsSender.log.debug("Logging the event with tag '" + name + "'");
      }
      if (isEnabled == false)
      {
        // OK,we leave
        return;
      }
      CapptainAgent.getInstance(context).sendSessionEvent(name, bundle);
    }

    @Override
    public void logError(Context context, String errorName, Bundle bundle)
    {
      if (AnalyticsSender.log.isDebugEnabled())
      {
        AnalyticsSender.log.debug("Logging the error with name '" + errorName + "'");
      }
      if (isEnabled == false)
      {
        // OK,we leave
        return;
      }
      CapptainAgent.getInstance(context).sendError(errorName, bundle);
    }

    /**
     * The agent is reached through the application context, while the activity itself is passed to
     * startActivity.
     */
    @Override
    public void onStartActivity(Activity activity, String screenName, Bundle privateBundle)
    {
      if (AnalyticsSender.log.isDebugEnabled())
      {
        AnalyticsSender.log.debug(
            "Logging a session 'resume' with the tag '" + screenName + "' from the activity '" + activity.getClass().getName() + "'");
      }
      if (isEnabled == false)
      {
        // OK,we leave
        return;
      }
      CapptainAgent.getInstance(activity.getApplicationContext()).startActivity(activity, screenName, privateBundle);
    }

    @Override
    public void onEndActivity(Activity activity)
    {
      if (AnalyticsSender.log.isDebugEnabled())
      {
        AnalyticsSender.log.debug("Logging a session 'pause' from the activity '" + activity.getClass().getName() + "'");
      }
      if (isEnabled == false)
      {
        // OK,we leave
        return;
      }
      CapptainAgent.getInstance(activity.getApplicationContext()).endActivity();
    }

    /**
     * Returns without logging when getEnabledEntity yields null. The tag comes first from a
     * non-null tag on the entity class's AnalyticsTagLoggerAnnotation, then from getAnalyticsTag
     * on an AnalyticsTagLogger, then from computeDefaultEntityName. That last call gets the
     * original entity argument, not the value getEnabledEntity returned. No private bundle is sent
     * for screens.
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
     * Uses the same getEnabledEntity filter as onResume, so a session is closed only for entities
     * that would have opened one.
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
     * Only onResume and onPause are handled; any other interceptor event is ignored.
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
  }

}

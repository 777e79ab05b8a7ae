/*
 * Fans each analytics call out to a list of extended senders, so several back ends receive the
 * same data. Every method loops over analyticsSenderList in list order and forwards its arguments
 * unchanged. With an empty list, every call does nothing. The class is abstract and does not talk
 * to any back end itself.
 */
package com.talvovel.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class CombinedAnalyticsSender<DictionaryType>
    extends BasisAnalytics.BasisAnalyticsSender<DictionaryType>
{


  /**
   * Public and mutable: callers register senders by adding them here, and the order they are added
   * is the order they are called. An exception from one sender ends the loop, so the senders after
   * it miss that call.
   */
  public final List<BasisAnalytics.BasisExtendedAnalyticsSender<DictionaryType>> analyticsSenderList = new ArrayList<BasisAnalytics.BasisExtendedAnalyticsSender<DictionaryType>>();

  public CombinedAnalyticsSender(boolean isEnabled)
  {
    super(isEnabled);
  }

  @Override
  public void logEvent(Context context, String name, DictionaryType bundle)
  {
    for (BasisAnalytics.BasisExtendedAnalyticsSender<DictionaryType> analyticsSender : analyticsSenderList)
    {
      analyticsSender.logEvent(context, name, bundle);
    }

  }

  @Override
  public void logError(Context context, String errorName, DictionaryType bundle)
  {
    for (BasisAnalytics.BasisExtendedAnalyticsSender<DictionaryType> analyticsSender : analyticsSenderList)
    {
      analyticsSender.logError(context, errorName, bundle);
    }
  }

  @Override
  public void onStartActivity(Activity activity, String screenName, DictionaryType privateBundle)
  {
    for (BasisAnalytics.BasisExtendedAnalyticsSender<DictionaryType> analyticsSender : analyticsSenderList)
    {
      analyticsSender.onStartActivity(activity, screenName, privateBundle);
    }
  }

  @Override
  public void onEndActivity(Activity activity)
  {
    for (BasisAnalytics.BasisExtendedAnalyticsSender<DictionaryType> analyticsSender : analyticsSenderList)
    {
      analyticsSender.onEndActivity(activity);
    }
  }

  public void logUserProperties(Context context, DictionaryType properties)
  {
    for (BasisAnalytics.BasisExtendedAnalyticsSender<DictionaryType> analyticsSender : analyticsSenderList)
    {
      analyticsSender.logUserProperties(context, properties);
    }
  }

  public void logEndJob(Context context, String jobName)
  {
    for (BasisAnalytics.BasisExtendedAnalyticsSender<DictionaryType> analyticsSender : analyticsSenderList)
    {
      analyticsSender.logEndJob(context, jobName);
    }
  }

  public void logStartJob(Context context, String jobName, DictionaryType bundle)
  {
    for (BasisAnalytics.BasisExtendedAnalyticsSender<DictionaryType> analyticsSender : analyticsSenderList)
    {
      analyticsSender.logStartJob(context, jobName, bundle);
    }
  }

  /**
   * The job name is passed on unchanged; each sender decides what to do with it.
   */
  public void logJobEvent(Context context, String name, String jobName, DictionaryType bundle)
  {
    for (BasisAnalytics.BasisExtendedAnalyticsSender<DictionaryType> analyticsSender : analyticsSenderList)
    {
      analyticsSender.logJobEvent(context, name, jobName, bundle);
    }
  }

  public void logJobError(Context context, String errorName, String jobName, DictionaryType bundle)
  {
    for (BasisAnalytics.BasisExtendedAnalyticsSender<DictionaryType> analyticsSender : analyticsSenderList)
    {
      analyticsSender.logJobError(context, errorName, jobName, bundle);
    }
  }

  /**
   * Only the registered senders are toggled. This method leaves the enabled state that this sender
   * got in its constructor as it was.
   */
  @Override
  public void setEnabled(Context context, boolean isEnabled)
  {
    for (BasisAnalytics.BasisExtendedAnalyticsSender<DictionaryType> analyticsSender : analyticsSenderList)
    {
      analyticsSender.setEnabled(context, isEnabled);
    }
  }

  /**
   * Maps onto each sender's enableDevelopmentLog; this class has no dev-mode flag of its own.
   */
  public void enableDevMode(boolean enableDevelopmentLog)
  {
    for (BasisAnalytics.BasisExtendedAnalyticsSender<DictionaryType> analyticsSender : analyticsSenderList)
    {
      analyticsSender.enableDevelopmentLog(enableDevelopmentLog);
    }
  }



}

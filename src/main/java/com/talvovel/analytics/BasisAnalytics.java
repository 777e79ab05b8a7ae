package com.talvovel.analytics;

import android.app.Activity;
import android.content.Context;

import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.analytics.AnalyticsSender;
import com.talvovel.droid4me.app.ActivityController;

/**
 * The bases of the analytics senders: a sender is an interceptor of the screens' life cycle, which it may report as
 * screen starts and ends.
 */
public final class BasisAnalytics
{

  /**
   * Holds the enabled flag and picks the screen to report, the fragment before its activity.
   */
  public static abstract class BasisAnalyticsSender<DictionaryType>
      implements AnalyticsSender<DictionaryType>, ActivityController.Interceptor
  {

    public boolean isEnabled;

    public BasisAnalyticsSender(boolean isEnabled)
    {
      this.isEnabled = isEnabled;
    }

    @Override
    public void setEnabled(Context context, boolean isEnabled)
    {
      // The context is not used; only the flag changes.
      this.isEnabled = isEnabled;
    }

    /**
     * @return the screen to report (the fragment if any, else the activity), or null when the sender is disabled or the
     * screen is marked with {@link AnalyticsLogger.AnalyticsDisabledLoggerAnnotation}
     */
    protected Object getEnabledEntity(Activity activity, Object entity)
    {
      final Object screen = entity != null ? entity : activity;
      // The annotation is looked up on the screen's runtime class through getAnnotation.
      if (isEnabled == false || screen == null || screen.getClass().getAnnotation(AnalyticsLogger.AnalyticsDisabledLoggerAnnotation.class) != null)
      {
        return null;
      }
      return screen;
    }

    /**
     * @return the name of the screen when it has no tag: the simple name of its class
     */
    protected String computeDefaultEntityName(Activity activity, Object entity)
    {
      final Object screen = entity != null ? entity : activity;
      // Null when there is neither fragment nor activity; an anonymous class has an empty simple
      // name.
      return screen == null ? null : screen.getClass().getSimpleName();
    }

  }

  /**
   * Adds jobs, user properties and a development log switch to the sender.
   */
  public static abstract class BasisExtendedAnalyticsSender<DictionaryType>
      extends BasisAnalyticsSender<DictionaryType>
  {

    public BasisExtendedAnalyticsSender(boolean isEnabled)
    {
      super(isEnabled);
    }

    public abstract void logStartJob(Context context, String jobName, DictionaryType dictionary);

    public abstract void logEndJob(Context context, String jobName);

    public abstract void logJobEvent(Context context, String name, String jobName, DictionaryType dictionary);

    public abstract void logJobError(Context context, String errorName, String jobName, DictionaryType dictionary);

    public abstract void logUserProperties(Context context, DictionaryType properties);

    public abstract void enableDevelopmentLog(boolean enableDevelopmentLog);

  }

  /**
   * Not instantiable: only a holder of the nested classes.
   */
  private BasisAnalytics()
  {
  }

}

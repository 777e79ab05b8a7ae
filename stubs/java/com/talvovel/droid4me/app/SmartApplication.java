// Replacement for the maker's droid4me application base class, written from its callers.
package com.talvovel.droid4me.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * The application's base: {@link #onCreate()} sets the log level, lets the application set up its exception
 * handlers, hands the {@link #getInterceptor() interceptor} and the {@link #getExceptionHandler() exception handler}
 * to the {@link ActivityController}, then runs {@link #onCreateCustom()}, after which {@link #isOnCreatedDone()} is
 * true.
 */
public abstract class SmartApplication
    extends Application
{

  /**
   * The application's texts for the problems shown to the user.
   */
  public static class I18N
  {

    public final CharSequence dialogBoxErrorTitle;

    public final CharSequence businessObjectAvailabilityProblemHint;

    public final CharSequence serviceProblemHint;

    public final CharSequence connectivityProblemHint;

    public final CharSequence connectivityProblemRetryHint;

    public final CharSequence otherProblemHint;

    public final String applicationName;

    public final CharSequence reportButtonLabel;

    public final String retrievingReportProgressMessage;

    public I18N(CharSequence dialogBoxErrorTitle, CharSequence businessObjectAvailabilityProblemHint,
        CharSequence serviceProblemHint, CharSequence connectivityProblemHint, CharSequence connectivityProblemRetryHint,
        CharSequence otherProblemHint, String applicationName, CharSequence reportButtonLabel,
        String retrievingReportProgressMessage)
    {
      this.dialogBoxErrorTitle = dialogBoxErrorTitle;
      this.businessObjectAvailabilityProblemHint = businessObjectAvailabilityProblemHint;
      this.serviceProblemHint = serviceProblemHint;
      this.connectivityProblemHint = connectivityProblemHint;
      this.connectivityProblemRetryHint = connectivityProblemRetryHint;
      this.otherProblemHint = otherProblemHint;
      this.applicationName = applicationName;
      this.reportButtonLabel = reportButtonLabel;
      this.retrievingReportProgressMessage = retrievingReportProgressMessage;
    }

  }

  public static final Logger log = LoggerFactory.getInstance("SmartApplication");

  private static volatile boolean onCreatedDone;

  /**
   * @return whether the application's {@link #onCreate()} is over
   */
  public static boolean isOnCreatedDone()
  {
    return onCreatedDone;
  }

  private I18N i18n;

  @Override
  public void onCreate()
  {
    super.onCreate();
    LoggerFactory.logLevel = getLogLevel();
    onSetupExceptionHandlers();
    i18n = getI18N();
    final ActivityController activityController = ActivityController.getInstance();
    activityController.registerInterceptor(getInterceptor());
    activityController.registerExceptionHandler(getExceptionHandler());
    onCreateCustom();
    onCreatedDone = true;
  }

  /**
   * @return the {@link Log} priority under which nothing is logged
   */
  protected int getLogLevel()
  {
    return Log.WARN;
  }

  protected abstract I18N getI18N();

  /**
   * Called before the exception handler is handed to the {@link ActivityController}.
   */
  protected void onSetupExceptionHandlers()
  {
  }

  /**
   * @return the interceptor of every activity and fragment event, or null
   */
  protected ActivityController.Interceptor getInterceptor()
  {
    return null;
  }

  protected ActivityController.ExceptionHandler getExceptionHandler()
  {
    return new ExceptionHandlers.DefaultExceptionHandler(i18n != null ? i18n : getI18N(),
        new ActivityController.IssueAnalyzer.DefaultIssueAnalyzer(this));
  }

  /**
   * The application's own start; the framework is set up when it is called.
   */
  protected void onCreateCustom()
  {
  }

  /**
   * @return the application's default shared preferences
   */
  public SharedPreferences getPreferences()
  {
    return getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
  }

  /**
   * Logs the application version and the device.
   */
  protected void logDeviceInformation()
  {
    if (log.isInfoEnabled())
    {
      String versionName = null;
      try
      {
        versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      }
      catch (Exception exception)
      {
        // The version is only informative
      }
      log.info("Application '" + getPackageName() + "' version '" + versionName + "' on '" + Build.MANUFACTURER + " " + Build.MODEL + "' with SDK " + Build.VERSION.SDK_INT);
    }
  }

}

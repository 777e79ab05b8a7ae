// Replacement for the maker's rating popup library (com.talvovel.smartapprating), written from its callers
// (EpresseApplication_ext.kt, EpresseSplashScreenActivity.java, MainActivity.java, AuthenticationActivity.java): counts
// the app starts and says, from the remote settings, whether to show the rating popup.
package com.talvovel.smartapprating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talvovel.smartapprating.bo.Configuration;
import com.talvovel.smartappupdate.SettingsUtil;

import java.io.IOException;

public final class SmartAppRatingManager
{

  public static final String EXTRA_CONFIGURATION = "configuration";

  static final String PREFIX = "smartAppRating.";

  static final String REMOTE_CONFIGURATION = PREFIX + "remoteConfiguration";

  static final String REMOTE_CONFIGURATION_TIME = PREFIX + "remoteConfigurationTime";

  static final String SESSIONS_COUNT = PREFIX + "sessionsCount";

  static final String FIRST_LAUNCH_TIME = PREFIX + "firstLaunchTime";

  static final String LAST_PROMPT_TIME = PREFIX + "lastPromptTime";

  static final String PROMPTS_COUNT = PREFIX + "promptsCount";

  static final String RATED_VERSION = PREFIX + "ratedVersion";

  private static final long DAY = 24L * 60 * 60 * 1000;

  public static final class Builder
  {

    private final Context context;

    private String applicationId;

    private boolean isInDevelopmentMode;

    private String applicationVersionName;

    private Class<? extends Activity> ratePopupActivity;

    private RemoteConfigFactory factory = new RemoteConfigFactory(3600000L, 6000L);

    public Builder(Context context)
    {
      this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public Builder setApplicationId(String applicationId)
    {
      this.applicationId = applicationId;
      return this;
    }

    public Builder setIsInDevelopmentMode(boolean isInDevelopmentMode)
    {
      this.isInDevelopmentMode = isInDevelopmentMode;
      return this;
    }

    public Builder setApplicationVersionName(String applicationVersionName)
    {
      this.applicationVersionName = applicationVersionName;
      return this;
    }

    public Builder setRatePopupActivity(Class<? extends Activity> ratePopupActivity)
    {
      this.ratePopupActivity = ratePopupActivity;
      return this;
    }

    public Builder setFactory(RemoteConfigFactory factory)
    {
      this.factory = factory;
      return this;
    }

    public SmartAppRatingManager build()
    {
      return new SmartAppRatingManager(this);
    }

  }

  private final Builder settings;

  private final SharedPreferences preferences;

  private SmartAppRatingManager(Builder builder)
  {
    settings = builder;
    preferences = getPreferences(builder.context);
    if (preferences.contains(FIRST_LAUNCH_TIME) == false)
    {
      preferences.edit().putLong(FIRST_LAUNCH_TIME, System.currentTimeMillis()).apply();
    }
  }

  static SharedPreferences getPreferences(Context context)
  {
    return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
  }

  /**
   * Reads the remote settings when the kept ones are too old; to be called off the main thread.
   */
  public void fetchConfigurationSync()
      throws IOException
  {
    settings.factory.fetch(preferences);
  }

  /**
   * Counts an app start, then gives the intent of the rating popup when the remote settings activate it, the app has
   * been started and installed long enough, this version has not been rated, and the prompts are neither too many nor
   * too close; null otherwise.
   */
  public Intent getRatingPopupIntent()
  {
    final int sessionsCount = preferences.getInt(SESSIONS_COUNT, 0) + 1;
    preferences.edit().putInt(SESSIONS_COUNT, sessionsCount).apply();
    final Configuration configuration = settings.factory.getConfiguration(preferences);
    if (configuration == null || configuration.isActivated == false || settings.ratePopupActivity == null)
    {
      return null;
    }
    final long now = System.currentTimeMillis();
    final int promptsCount = preferences.getInt(PROMPTS_COUNT, 0);
    if (sessionsCount < configuration.minimumNumberOfSessions
        || now - preferences.getLong(FIRST_LAUNCH_TIME, now) < configuration.minimumDaysSinceFirstLaunch * DAY
        || now - preferences.getLong(LAST_PROMPT_TIME, 0) < configuration.daysBetweenPrompts * DAY
        || promptsCount >= configuration.maximumNumberOfPrompts
        || String.valueOf(settings.applicationVersionName).equals(preferences.getString(RATED_VERSION, null)))
    {
      return null;
    }
    return new Intent(settings.context, settings.ratePopupActivity)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(EXTRA_CONFIGURATION, configuration)
        .putExtra(Intent.EXTRA_PACKAGE_NAME, settings.applicationId);
  }

  /**
   * Counts a prompt once the popup shows: the app may ask for the intent and open another popup instead.
   */
  static void setPrompted(Context context)
  {
    final SharedPreferences preferences = getPreferences(context);
    preferences.edit().putInt(PROMPTS_COUNT, preferences.getInt(PROMPTS_COUNT, 0) + 1).putLong(LAST_PROMPT_TIME, System.currentTimeMillis()).apply();
  }

  /**
   * Marks the version as rated: no popup until another version.
   */
  static void setRated(Context context)
  {
    final SharedPreferences preferences = getPreferences(context);
    String versionName = null;
    try
    {
      versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
    catch (Exception exception)
    {
      // The version stays unknown
    }
    preferences.edit().putString(RATED_VERSION, String.valueOf(versionName)).apply();
  }

  /**
   * @return the library's settings (counters and remote settings), to be given back to {@link #restoreSettings(SharedPreferences, Bundle)}
   */
  public static Bundle backupSettings(SharedPreferences preferences)
  {
    return SettingsUtil.backupWithPrefix(preferences, PREFIX);
  }

  public static void restoreSettings(SharedPreferences preferences, Bundle backup)
  {
    SettingsUtil.restore(preferences, backup);
  }

}

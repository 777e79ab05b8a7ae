// Replacement for the maker's update popup library (com.talvovel.smartappupdate), written from its callers
// (EpresseApplication_ext.kt, EpresseSplashScreenActivity.java, MainActivity.java, app/EpresseRedirector.kt): reads the
// remote update settings and says whether, and which, update popup to show.
package com.talvovel.smartappupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.talvovel.smartappupdate.bo.RemoteConfigMatchingInformation;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The remote settings are a JSON object read from the URL of the system property {@link #CONFIGURATION_URL_PROPERTY}:
 * {@code {"updateType": "INFORMATIVE" | "RECOMMENDED" | "BLOCKING", "versionCode": <latest version code>,
 * "applicationId": <store id, optional>, "message": <text, optional>, "minSdkVersion": <optional>}}.
 * A popup applies when the app's version code is below the remote one; without settings, none does.
 */
public final class SmartAppUpdateManager
{

  public static final String CONFIGURATION_URL_PROPERTY = "smartappupdate.config.url";

  public enum UpdateType
  {
    INFORMATIVE, RECOMMENDED, BLOCKING
  }

  public static final String EXTRA_UPDATE_TYPE = "updateType";

  public static final String EXTRA_APPLICATION_ID = "applicationId";

  public static final String EXTRA_MESSAGE = "message";

  static final String REMOTE_CONFIGURATION = SettingsUtil.PREFIX + "remoteConfiguration";

  static final String REMOTE_CONFIGURATION_TIME = SettingsUtil.PREFIX + "remoteConfigurationTime";

  static final String LAST_PROMPTED_VERSION_CODE = SettingsUtil.PREFIX + "lastPromptedVersionCode";

  private static final String TAG = "SmartAppUpdateManager";

  public static final class Builder
  {

    private final Context context;

    private final int versionCode;

    private final boolean isInDevelopmentMode;

    private String fallbackUpdateApplicationId;

    private RemoteConfigMatchingInformation remoteConfigMatchingInformation = new RemoteConfigMatchingInformation();

    private long synchronousTimeoutDuration = 6000;

    private long maxConfigCacheDuration = 3600000;

    private Class<? extends Activity> updatePopupActivity;

    public Builder(Context context, int versionCode, boolean isInDevelopmentMode)
    {
      this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
      this.versionCode = versionCode;
      this.isInDevelopmentMode = isInDevelopmentMode;
    }

    public Builder setFallbackUpdateApplicationId(String fallbackUpdateApplicationId)
    {
      this.fallbackUpdateApplicationId = fallbackUpdateApplicationId;
      return this;
    }

    public Builder setRemoteConfigMatchingInformation(RemoteConfigMatchingInformation remoteConfigMatchingInformation)
    {
      this.remoteConfigMatchingInformation = remoteConfigMatchingInformation;
      return this;
    }

    public Builder setSynchronousTimeoutDuration(long synchronousTimeoutDuration)
    {
      this.synchronousTimeoutDuration = synchronousTimeoutDuration;
      return this;
    }

    public Builder setMaxConfigCacheDuration(long maxConfigCacheDuration)
    {
      this.maxConfigCacheDuration = maxConfigCacheDuration;
      return this;
    }

    public Builder setUpdatePopupActivity(Class<? extends Activity> updatePopupActivity)
    {
      this.updatePopupActivity = updatePopupActivity;
      return this;
    }

    public SmartAppUpdateManager build()
    {
      return new SmartAppUpdateManager(this);
    }

  }

  private final Builder settings;

  private final SharedPreferences preferences;

  private SmartAppUpdateManager(Builder builder)
  {
    settings = builder;
    preferences = getPreferences(builder.context);
  }

  static SharedPreferences getPreferences(Context context)
  {
    return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
  }

  /**
   * Reads the remote settings when they are older than the cache duration, or always when forced; a failure keeps the
   * previous ones.
   */
  public void fetchRemoteConfigSync(boolean force)
  {
    final long age = System.currentTimeMillis() - preferences.getLong(REMOTE_CONFIGURATION_TIME, 0);
    if (force == false && preferences.contains(REMOTE_CONFIGURATION) == true && age < settings.maxConfigCacheDuration)
    {
      return;
    }
    final String url = System.getProperty(CONFIGURATION_URL_PROPERTY);
    if (url == null || url.isEmpty())
    {
      return;
    }
    try
    {
      final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout((int) settings.synchronousTimeoutDuration);
      connection.setReadTimeout((int) settings.synchronousTimeoutDuration);
      try
      {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
          throw new IOException("The update settings answered " + connection.getResponseCode());
        }
        final String text = read(connection.getInputStream());
        // Rejects what is no JSON object
        new JSONObject(text);
        preferences.edit().putString(REMOTE_CONFIGURATION, text).putLong(REMOTE_CONFIGURATION_TIME, System.currentTimeMillis()).apply();
      }
      finally
      {
        connection.disconnect();
      }
    }
    catch (IOException | JSONException exception)
    {
      if (settings.isInDevelopmentMode == true)
      {
        Log.w(TAG, "Cannot read the update settings from '" + url + "'", exception);
      }
    }
  }

  /**
   * @return whether the remote settings ask for a blocking update of this version
   */
  public boolean isBlockingUpdate()
  {
    return getApplicableUpdateType() == UpdateType.BLOCKING;
  }

  /**
   * @return the intent of the update popup, or null when no popup is due: a blocking update always shows it, an
   * informative or recommended one once per remote version
   */
  public Intent createPopupIntent()
  {
    final UpdateType updateType = getApplicableUpdateType();
    if (updateType == null || settings.updatePopupActivity == null)
    {
      return null;
    }
    final JSONObject configuration = getRemoteConfiguration();
    final int remoteVersionCode = configuration.optInt("versionCode");
    if (updateType != UpdateType.BLOCKING)
    {
      if (preferences.getInt(LAST_PROMPTED_VERSION_CODE, 0) >= remoteVersionCode)
      {
        return null;
      }
      preferences.edit().putInt(LAST_PROMPTED_VERSION_CODE, remoteVersionCode).apply();
    }
    return new Intent(settings.context, settings.updatePopupActivity)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(EXTRA_UPDATE_TYPE, updateType.name())
        .putExtra(EXTRA_APPLICATION_ID, configuration.optString("applicationId", settings.fallbackUpdateApplicationId))
        .putExtra(EXTRA_MESSAGE, configuration.optString("message", null));
  }

  private UpdateType getApplicableUpdateType()
  {
    final JSONObject configuration = getRemoteConfiguration();
    if (configuration == null || configuration.optInt("versionCode") <= settings.versionCode)
    {
      return null;
    }
    if (configuration.optInt("minSdkVersion", 0) > settings.remoteConfigMatchingInformation.sdkVersion)
    {
      return null;
    }
    try
    {
      return UpdateType.valueOf(configuration.optString("updateType"));
    }
    catch (IllegalArgumentException exception)
    {
      return null;
    }
  }

  private JSONObject getRemoteConfiguration()
  {
    final String text = preferences.getString(REMOTE_CONFIGURATION, null);
    try
    {
      return text == null ? null : new JSONObject(text);
    }
    catch (JSONException exception)
    {
      return null;
    }
  }

  static String read(InputStream inputStream)
      throws IOException
  {
    try (InputStream input = inputStream)
    {
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1)
      {
        output.write(buffer, 0, count);
      }
      return output.toString("UTF-8");
    }
  }

}

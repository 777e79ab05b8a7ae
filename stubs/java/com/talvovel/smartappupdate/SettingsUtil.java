// Replacement for the maker's update popup library (com.talvovel.smartappupdate), written from its callers
// (AppUpdateActivity.java, AuthenticationActivity.java): the counters of the update popup, kept in the app's
// preferences, and their backup.
package com.talvovel.smartappupdate;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

public final class SettingsUtil
{

  static final String PREFIX = "smartAppUpdate.";

  static final String RECOMMENDED_SCREEN_DISPLAY_COUNT = PREFIX + "recommendedScreenDisplayCount";

  static final String BLOCKING_SCREEN_DISPLAY_COUNT = PREFIX + "blockingScreenDisplayCount";

  static final String ACTION_ON_RECOMMENDED_SCREEN_COUNT = PREFIX + "actionOnRecommendedScreenCount";

  static final String ACTION_ON_BLOCKING_SCREEN_COUNT = PREFIX + "actionOnBlockingScreenCount";

  private SettingsUtil()
  {
  }

  public static long getRecommendedScreenDisplayCount(SharedPreferences preferences)
  {
    return preferences.getLong(RECOMMENDED_SCREEN_DISPLAY_COUNT, 0);
  }

  public static long getBlockingScreenDisplayCount(SharedPreferences preferences)
  {
    return preferences.getLong(BLOCKING_SCREEN_DISPLAY_COUNT, 0);
  }

  public static long getActionOnRecommendedScreenDisplayCount(SharedPreferences preferences)
  {
    return preferences.getLong(ACTION_ON_RECOMMENDED_SCREEN_COUNT, 0);
  }

  public static long getActionOnBlockingScreenDisplayCount(SharedPreferences preferences)
  {
    return preferences.getLong(ACTION_ON_BLOCKING_SCREEN_COUNT, 0);
  }

  static void increment(SharedPreferences preferences, String key)
  {
    preferences.edit().putLong(key, preferences.getLong(key, 0) + 1).apply();
  }

  /**
   * @return the library's settings (counters and remote settings), to be given back to {@link #restore(SharedPreferences, Bundle)}
   */
  public static Bundle backup(SharedPreferences preferences)
  {
    return backupWithPrefix(preferences, PREFIX);
  }

  public static void restore(SharedPreferences preferences, Bundle backup)
  {
    restoreBackup(preferences, backup);
  }

  public static Bundle backupWithPrefix(SharedPreferences preferences, String prefix)
  {
    final Bundle backup = new Bundle();
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
    {
      if (entry.getKey().startsWith(prefix) == false)
      {
        continue;
      }
      final Object value = entry.getValue();
      if (value instanceof Long)
      {
        backup.putLong(entry.getKey(), (Long) value);
      }
      else if (value instanceof Integer)
      {
        backup.putInt(entry.getKey(), (Integer) value);
      }
      else if (value instanceof Boolean)
      {
        backup.putBoolean(entry.getKey(), (Boolean) value);
      }
      else if (value instanceof String)
      {
        backup.putString(entry.getKey(), (String) value);
      }
    }
    return backup;
  }

  @SuppressWarnings("deprecation")
  static void restoreBackup(SharedPreferences preferences, Bundle backup)
  {
    if (backup == null)
    {
      return;
    }
    final SharedPreferences.Editor editor = preferences.edit();
    for (String key : backup.keySet())
    {
      final Object value = backup.get(key);
      if (value instanceof Long)
      {
        editor.putLong(key, (Long) value);
      }
      else if (value instanceof Integer)
      {
        editor.putInt(key, (Integer) value);
      }
      else if (value instanceof Boolean)
      {
        editor.putBoolean(key, (Boolean) value);
      }
      else if (value instanceof String)
      {
        editor.putString(key, (String) value);
      }
    }
    editor.apply();
  }

}

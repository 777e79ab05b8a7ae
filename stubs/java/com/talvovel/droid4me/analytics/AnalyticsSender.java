// Replacement for the maker's droid4me analytics sender interface, written from its callers.
package com.talvovel.droid4me.analytics;

import android.app.Activity;
import android.content.Context;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * What an analytics back end receives: events, errors and screen sessions, with a dictionary of values.
 */
public interface AnalyticsSender<DictionaryType>
{

  Logger log = LoggerFactory.getInstance("AnalyticsSender");

  void logEvent(Context context, String name, DictionaryType dictionary);

  void logError(Context context, String errorName, DictionaryType dictionary);

  void onStartActivity(Activity activity, String screenName, DictionaryType dictionary);

  void onEndActivity(Activity activity);

  void setEnabled(Context context, boolean isEnabled);

}

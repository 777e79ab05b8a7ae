// Replacement for the maker's rating popup library (com.talvovel.smartapprating), written from its callers
// (AppRatingActivity.java, EpresseApplication_ext.kt): the remote settings of the rating popup.
package com.talvovel.smartapprating.bo;

import org.json.JSONObject;

import java.io.Serializable;

public final class Configuration
    implements Serializable
{

  private static final long serialVersionUID = 1L;

  public final boolean isActivated;

  /** The app starts needed before the first popup. */
  public final int minimumNumberOfSessions;

  public final int minimumDaysSinceFirstLaunch;

  public final int daysBetweenPrompts;

  public final int maximumNumberOfPrompts;

  /** The least rating that leads to the store. */
  public final int minimumRatingForStore;

  public final String title;

  public final String message;

  /**
   * Reads the JSON object {@code {"isActivated", "minimumNumberOfSessions", "minimumDaysSinceFirstLaunch",
   * "daysBetweenPrompts", "maximumNumberOfPrompts", "minimumRatingForStore", "title", "message"}}.
   */
  public Configuration(JSONObject json)
  {
    isActivated = json.optBoolean("isActivated", false);
    minimumNumberOfSessions = json.optInt("minimumNumberOfSessions", 0);
    minimumDaysSinceFirstLaunch = json.optInt("minimumDaysSinceFirstLaunch", 0);
    daysBetweenPrompts = json.optInt("daysBetweenPrompts", 0);
    maximumNumberOfPrompts = json.optInt("maximumNumberOfPrompts", 1);
    minimumRatingForStore = json.optInt("minimumRatingForStore", 4);
    title = json.optString("title", null);
    message = json.optString("message", null);
  }

}

// Replacement for the maker's rating popup library (com.talvovel.smartapprating), written from its caller
// (AppRatingActivity.java): the rating popup, which sends to the store the users who rate high enough.
package com.talvovel.smartapprating;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talvovel.smartapprating.bo.Configuration;

/**
 * Its layout holds the RatingBar of id "rateBar", and may hold the views of ids "ratingTitle" and "ratingMessage"
 * (TextViews), "rateButton" (sends the rating) and "laterButton" (closes the popup).
 */
public abstract class AbstractSmartAppRatingActivity
    extends Activity
{

  public static final String EVENT_DISPLAYED = "RatingPopupDisplayed";

  public static final String EVENT_RATED_TO_STORE = "RatingPopupStore";

  public static final String EVENT_RATED_LOW = "RatingPopupLowRating";

  public static final String EVENT_LATER = "RatingPopupLater";

  protected RatingBar rateBar;

  protected Configuration configuration;

  public abstract int getLayoutId();

  public abstract int getVersionCode();

  public abstract String getDateForAnalytics();

  public abstract void sendAnalyticsEvent(String azMeEventName, Bundle eventInfos);

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    configuration = (Configuration) getIntent().getSerializableExtra(SmartAppRatingManager.EXTRA_CONFIGURATION);
    setContentView(getLayoutId());
    rateBar = (RatingBar) findViewByName("rateBar");
    final View rateButton = findViewByName("rateButton");
    if (rateButton != null)
    {
      rateButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          onRated(rateBar == null ? 0 : Math.round(rateBar.getRating()));
        }
      });
    }
    final View laterButton = findViewByName("laterButton");
    if (laterButton != null)
    {
      laterButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          sendAnalyticsEvent(EVENT_LATER, createEventInfos());
          finish();
        }
      });
    }
    if (configuration != null)
    {
      setFirstScreenContent(configuration);
    }
    if (savedInstanceState == null)
    {
      SmartAppRatingManager.setPrompted(this);
      sendAnalyticsEvent(EVENT_DISPLAYED, createEventInfos());
    }
  }

  /**
   * Shows the title and the message of the remote settings.
   */
  public void setFirstScreenContent(Configuration configuration)
  {
    final View title = findViewByName("ratingTitle");
    if (title instanceof TextView && configuration.title != null)
    {
      ((TextView) title).setText(configuration.title);
    }
    final View message = findViewByName("ratingMessage");
    if (message instanceof TextView && configuration.message != null)
    {
      ((TextView) message).setText(configuration.message);
    }
  }

  /**
   * A rating from the remote minimum on opens the store page of the app; either way the version counts as rated.
   */
  protected void onRated(int rating)
  {
    SmartAppRatingManager.setRated(this);
    final Bundle eventInfos = createEventInfos();
    eventInfos.putInt("rating", rating);
    final int minimumRatingForStore = configuration == null ? 4 : configuration.minimumRatingForStore;
    if (rating >= minimumRatingForStore)
    {
      sendAnalyticsEvent(EVENT_RATED_TO_STORE, eventInfos);
      final String applicationId = getIntent().getStringExtra(Intent.EXTRA_PACKAGE_NAME);
      final String packageName = applicationId == null ? getPackageName() : applicationId;
      try
      {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
      }
      catch (ActivityNotFoundException exception)
      {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
      }
    }
    else
    {
      sendAnalyticsEvent(EVENT_RATED_LOW, eventInfos);
    }
    finish();
  }

  private Bundle createEventInfos()
  {
    final Bundle eventInfos = new Bundle();
    eventInfos.putString("date", getDateForAnalytics());
    eventInfos.putLong("versionCode", getVersionCode());
    return eventInfos;
  }

  private View findViewByName(String name)
  {
    final int id = getResources().getIdentifier(name, "id", getPackageName());
    return id == 0 ? null : findViewById(id);
  }

}

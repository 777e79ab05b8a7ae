// Replacement for the maker's update popup library (com.talvovel.smartappupdate), written from its caller
// (AppUpdateActivity.java): the update popup, which counts and reports its displays and the user's actions.
package com.talvovel.smartappupdate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Its layout may hold the views of ids "updateMessage" (a TextView for the remote message), "updateButton" (opens the
 * store) and "laterButton" (closes the popup, or the app for a blocking update).
 */
public abstract class AbstractSmartAppUpdateActivity
    extends Activity
    implements SmartAppUpdateActivity
{

  protected SharedPreferences preferences;

  protected SmartAppUpdateManager.UpdateType updateType;

  public abstract int getLayoutId();

  public abstract int getVersionCode();

  public abstract void sendUpdateInfoDisplayed();

  public abstract void sendRecomendedUpdateDisplayed();

  public abstract void sendBlockingUpdateDisplayed();

  public abstract void sendAskLaterEvent();

  public abstract void closeAppWithoutUpdateEvent();

  public abstract void sendInformativeActionButtonEvent();

  public abstract void sendRecommendedActionButtonEvent();

  public abstract void sendBlockingActionButtonEvent();

  public abstract String getDateForAnalytics();

  public abstract Bundle generateAnalyticsExtraInfos();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    preferences = SmartAppUpdateManager.getPreferences(this);
    final String type = getIntent().getStringExtra(SmartAppUpdateManager.EXTRA_UPDATE_TYPE);
    updateType = type == null ? SmartAppUpdateManager.UpdateType.INFORMATIVE : SmartAppUpdateManager.UpdateType.valueOf(type);
    setContentView(getLayoutId());
    bindViews();
    if (savedInstanceState == null)
    {
      switch (updateType)
      {
        case BLOCKING:
          SettingsUtil.increment(preferences, SettingsUtil.BLOCKING_SCREEN_DISPLAY_COUNT);
          sendBlockingUpdateDisplayed();
          break;
        case RECOMMENDED:
          SettingsUtil.increment(preferences, SettingsUtil.RECOMMENDED_SCREEN_DISPLAY_COUNT);
          sendRecomendedUpdateDisplayed();
          break;
        default:
          sendUpdateInfoDisplayed();
          break;
      }
    }
  }

  /**
   * Binds the message and the two buttons of the layout.
   */
  public void bindViews()
  {
    final View message = findViewByName("updateMessage");
    final String messageText = getIntent().getStringExtra(SmartAppUpdateManager.EXTRA_MESSAGE);
    if (message instanceof TextView && messageText != null)
    {
      ((TextView) message).setText(messageText);
    }
    final View updateButton = findViewByName("updateButton");
    if (updateButton != null)
    {
      updateButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          onUpdateClicked();
        }
      });
    }
    final View laterButton = findViewByName("laterButton");
    if (laterButton != null)
    {
      laterButton.setVisibility(View.VISIBLE);
      laterButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          onLaterClicked();
        }
      });
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onBackPressed()
  {
    onLaterClicked();
  }

  protected void onUpdateClicked()
  {
    switch (updateType)
    {
      case BLOCKING:
        SettingsUtil.increment(preferences, SettingsUtil.ACTION_ON_BLOCKING_SCREEN_COUNT);
        sendBlockingActionButtonEvent();
        break;
      case RECOMMENDED:
        SettingsUtil.increment(preferences, SettingsUtil.ACTION_ON_RECOMMENDED_SCREEN_COUNT);
        sendRecommendedActionButtonEvent();
        break;
      default:
        sendInformativeActionButtonEvent();
        break;
    }
    final String applicationId = getIntent().getStringExtra(SmartAppUpdateManager.EXTRA_APPLICATION_ID);
    try
    {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + (applicationId == null ? getPackageName() : applicationId))));
    }
    catch (ActivityNotFoundException exception)
    {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationId)));
    }
    if (updateType != SmartAppUpdateManager.UpdateType.BLOCKING)
    {
      finish();
    }
  }

  protected void onLaterClicked()
  {
    if (updateType == SmartAppUpdateManager.UpdateType.BLOCKING)
    {
      // A blocking update leaves no way into the app
      closeAppWithoutUpdateEvent();
      finishAffinity();
    }
    else
    {
      sendAskLaterEvent();
      finish();
    }
  }

  private View findViewByName(String name)
  {
    final int id = getResources().getIdentifier(name, "id", getPackageName());
    return id == 0 ? null : findViewById(id);
  }

}

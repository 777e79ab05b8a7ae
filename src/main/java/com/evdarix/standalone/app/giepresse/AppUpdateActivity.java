/*
 * Update-prompt activity on top of the update library's base class, covering informative,
 * recommended and blocking screens. It supplies the layout and a fixed version code, locks devices
 * that cannot rotate to sensor portrait, and re-applies the layout's constraints after a
 * configuration change. Each analytics hook builds a bundle with today's date and the version
 * code. For the recommended and blocking screens it adds a count from SettingsUtil, then logs the
 * bundle through the application's analytics sender under an AzMEEventName.
 */
package com.evdarix.standalone.app.giepresse;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.talvovel.smartappupdate.AbstractSmartAppUpdateActivity;
import com.talvovel.smartappupdate.SettingsUtil;

import fr.epresse.android.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class AppUpdateActivity extends AbstractSmartAppUpdateActivity {

    /**
     * Assigned in bindViews; onConfigurationChanged checks for null in case that has not run yet.
     */
    public ConstraintLayout appUpdateLayout;

    public final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    @Override
    public int getLayoutId() {
        return R.layout.update_popup_activity;
    }

    @Override
    public int getVersionCode() {
        return 135;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Force the sensor portrait orientation on devices that are not allowed to rotate
        if (!getResources().getBoolean(R.bool.canRotate) && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void bindViews() {
        super.bindViews();
        appUpdateLayout = findViewById(R.id.appUpdateLayout);
    }

    @Override
    public void sendUpdateInfoDisplayed() {
        // Informative-screen events carry only the date and the version code.
        Bundle animaFormat = generateAnalyticsExtraInfos();
        sendAnalyticsEvent(EpresseApplication.AzMEEventName.UpdateInfoDisplay.name(), animaFormat);
    }

    @Override
    public void sendRecomendedUpdateDisplayed() {
        Bundle animaFormat = generateAnalyticsExtraInfos();
        // Recommended and blocking events add a count that SettingsUtil reads from the preferences
        // held by the base class.
        animaFormat.putLong("count", SettingsUtil.getRecommendedScreenDisplayCount(preferences));
        sendAnalyticsEvent(EpresseApplication.AzMEEventName.UpdateRecoDisplay.name(), animaFormat);
    }

    @Override
    public void sendBlockingUpdateDisplayed() {
        Bundle animaFormat = generateAnalyticsExtraInfos();
        animaFormat.putLong("count", SettingsUtil.getBlockingScreenDisplayCount(preferences));
        sendAnalyticsEvent(EpresseApplication.AzMEEventName.UpdateBlockingDisplay.name(), animaFormat);
    }

    @Override
    public void sendAskLaterEvent() {
        final String azMeEventName = EpresseApplication.AzMEEventName.UpdateRecoClose.name();
        Bundle animaFormat = generateAnalyticsExtraInfos();
        sendAnalyticsEvent(azMeEventName, animaFormat);
    }

    @Override
    public void closeAppWithoutUpdateEvent() {
        Bundle animaFormat = generateAnalyticsExtraInfos();
        sendAnalyticsEvent(EpresseApplication.AzMEEventName.UpdateBlockingClose.name(), animaFormat);
    }

    @Override
    public void sendInformativeActionButtonEvent() {
        Bundle animaFormat = generateAnalyticsExtraInfos();
        sendAnalyticsEvent(EpresseApplication.AzMEEventName.UpdateInfoClick.name(), animaFormat);
    }

    @Override
    public void sendRecommendedActionButtonEvent() {
        Bundle animaFormat = generateAnalyticsExtraInfos();
        animaFormat.putLong("count", SettingsUtil.getActionOnRecommendedScreenDisplayCount(preferences));
        sendAnalyticsEvent(EpresseApplication.AzMEEventName.UpdateRecoClick.name(), animaFormat);
    }

    @Override
    public void sendBlockingActionButtonEvent() {
        Bundle animaFormat = generateAnalyticsExtraInfos();
        animaFormat.putLong("count", SettingsUtil.getActionOnBlockingScreenDisplayCount(preferences));
        sendAnalyticsEvent(EpresseApplication.AzMEEventName.UpdateBlockingClick.name(), animaFormat);
    }

    @Override
    public String getDateForAnalytics() {
        // Joda's DateTime uses the device's default time zone, so this is the local calendar date.
        return new DateTime(System.currentTimeMillis()).toString(dateTimeFormatter);
    }

    @Override
    @NonNull
    public Bundle generateAnalyticsExtraInfos() {
        // A fresh bundle for each event, so a count added by one hook never carries over into a
        // later event.
        Bundle animaFormat = new Bundle();
        animaFormat.putString("date", getDateForAnalytics());
        // getVersionCode returns an int, which is widened to long for putLong.
        animaFormat.putLong("versionCode", getVersionCode());
        return animaFormat;
    }

    /**
     * Every hook above funnels through this one call into the application's analytics sender.
     */
    public final void sendAnalyticsEvent(final String event, final Bundle extraInfos) {
        EpresseApplication.getEpresseAnalyticsSender().logEvent(this, event, extraInfos);
    }

    @Override
    public void onConfigurationChanged(Configuration pNewConfig) {
        super.onConfigurationChanged(pNewConfig);

        // Redrawing the update layout
        if (appUpdateLayout != null) {
            // The clone reloads the constraints from the layout resource under the new
            // configuration, and applyTo sets them on the existing layout without inflating it
            // again.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(this, R.layout.update_popup_activity);
            constraintSet.applyTo(appUpdateLayout);
        }
    }
}

/*
 * App-rating popup on top of the rating library's base activity: it provides the layout, a fixed
 * version code and today's date as yyyy-MM-dd, and passes analytics events to the application's
 * sender. Once the first screen is filled, the rating bar animates from five stars to one and back
 * to five over one second, starting after half a second.
 */
package com.evdarix.standalone.app.giepresse;

import android.animation.ObjectAnimator;
import android.os.Bundle;

import com.talvovel.smartapprating.AbstractSmartAppRatingActivity;
import com.talvovel.smartapprating.bo.Configuration;

import fr.epresse.android.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class AppRatingActivity extends AbstractSmartAppRatingActivity {

    public final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    @Override
    public int getLayoutId() {
        return R.layout.rating_popup_activity;
    }

    @Override
    public int getVersionCode() {
        return 135;
    }

    @Override
    public String getDateForAnalytics() {
        // Joda's DateTime uses the device's default time zone, so the date is local.
        return new DateTime(System.currentTimeMillis()).toString(dateTimeFormatter);
    }

    @Override
    public void sendAnalyticsEvent(String azMeEventName, Bundle eventInfos) {
        EpresseApplication.getEpresseAnalyticsSender().logEvent(this, azMeEventName, eventInfos);
    }

    @Override
    public void setFirstScreenContent(Configuration config) {
        super.setFirstScreenContent(config);

        ObjectAnimator animation = ObjectAnimator.ofFloat(rateBar, "rating", 5f, 1f, 5f);
        animation.setDuration(1000);
        animation.setStartDelay(500);
        animation.start();
    }

}

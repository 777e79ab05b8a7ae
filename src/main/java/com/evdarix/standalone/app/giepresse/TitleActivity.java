package com.evdarix.standalone.app.giepresse;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.evdarix.standalone.app.giepresse.app.AvoidFirstLaunchRedirection;
import com.evdarix.standalone.app.giepresse.fragment.EneideTitleFragment;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.app.SmartFragment;

import fr.epresse.android.R;

/**
 * Hosts the title page outside the main screen; the extras "titleIdentifier", "issueId", "isPremiumKiosk",
 * "forceLaunchDownload" and "closeAfterPurchase" are the fragment's arguments.
 */
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.container_activity,
        fragmentClass = EneideTitleFragment.class, fragmentContainerIdentifier = R.id.fragmentContainer,
        actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
@AvoidFirstLaunchRedirection
public class TitleActivity extends EpresseActivity implements AppPublics.BroadcastListenerProvider {

    /**
     * Opens fragments on request by broadcast, using the fragment class name and an optional
     * bundle of arguments.
     */
    @Override
    public AppPublics.BroadcastListener getBroadcastListener() {
        return new AppPublics.BroadcastListener() {

            @Override
            public IntentFilter getIntentFilter() {
                return new IntentFilter("openFragmentAction");
            }

            @Override
            public void onReceive(Intent intent) {
                if ("openFragmentAction".equals(intent.getAction())) {
                    String fullClassName = intent.getStringExtra("fragmentClassName");
                    Exception ex = null;
                    try {
                        // The class must have a public no-argument constructor and extend
                        // SmartFragment; otherwise the exception is caught and logged.
                        Class<?> fragmentClass = Class.forName(fullClassName);
                        SmartFragment fragment = (SmartFragment) fragmentClass.newInstance();
                        Bundle args = intent.getBundleExtra("bundleExtra");
                        if (args != null) {
                            fragment.setArguments(args);
                        }
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        // The fragment is added on top of the container and placed on the back
                        // stack, so back returns to the previous fragment.
                        ft.add(R.id.fragmentContainer, fragment).addToBackStack(null).commit();
                    } catch (Exception e) {
                        ex = e;
                    }
                    // Failures, including a missing or null class name, are only logged and never
                    // rethrown.
                    if (ex != null) {
                        if (Smartable.log.isWarnEnabled()) {
                            Smartable.log.warn("Unable to open the fragment '" + fullClassName + "'", ex);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onFulfillDisplayObjects() {
        super.onFulfillDisplayObjects();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(true);
        }
    }

}

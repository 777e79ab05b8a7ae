/*
 * Hosts WebViewFragment with the logo as title and an up button, and with the loading and error
 * interceptor disabled. After its display objects are fulfilled, it records in
 * SmartSplashScreenActivity that WebViewActivity is initialized, but only while no state has been
 * recorded for it yet.
 */
package com.evdarix.standalone.app.giepresse;

import com.evdarix.standalone.app.giepresse.app.AvoidFirstLaunchRedirection;
import com.evdarix.standalone.app.giepresse.fragment.WebViewFragment;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;

import fr.epresse.android.R;

/**
 * Shows a web view
 */
@AvoidFirstLaunchRedirection
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.webview_activity, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseLogo, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, fragmentClass = WebViewFragment.class, fragmentContainerIdentifier = R.id.fragmentContainer)
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false)
public class WebViewActivity
        extends EpresseActivity
{

    @Override
    public void onFulfillDisplayObjects()
    {
        super.onFulfillDisplayObjects();
        // Marks this activity as initialized if it was not yet
        if (SmartSplashScreenActivity.isInitialized(WebViewActivity.class) == null)
        {
            SmartSplashScreenActivity.markAsInitialized(WebViewActivity.class, true);
        }
    }

}

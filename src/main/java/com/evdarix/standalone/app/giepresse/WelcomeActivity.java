/*
 * Hosts WelcomeFragment under the welcome layout, with the logo as title, an up button and the
 * loading and error interceptor disabled. Once its display objects are fulfilled, it marks
 * WelcomeActivity as initialized in SmartSplashScreenActivity.
 */
package com.evdarix.standalone.app.giepresse;

import com.evdarix.standalone.app.giepresse.app.AvoidFirstLaunchRedirection;
import com.evdarix.standalone.app.giepresse.fragment.WelcomeFragment;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;

import fr.epresse.android.R;

/**
 * Shows the welcome screen
 */
@AvoidFirstLaunchRedirection
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.welcome_activity, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseLogo, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, fragmentClass = WelcomeFragment.class, fragmentContainerIdentifier = R.id.fragmentContainer)
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false)
public class WelcomeActivity
        extends EpresseActivity
{


    @Override
    public void onFulfillDisplayObjects()
    {
        super.onFulfillDisplayObjects();
        // Only a null state, meaning nothing recorded yet, is replaced by true; an earlier
        // recorded value, including false, is kept.
        if (SmartSplashScreenActivity.isInitialized(WelcomeActivity.class) == null)
        {
            SmartSplashScreenActivity.markAsInitialized(WelcomeActivity.class, true);
        }
    }

}

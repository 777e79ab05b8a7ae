/*
 * Activity built only from annotations. The container_activity layout hosts HomeArticlyFragment in
 * fragmentContainer, and the action bar shows the title with an up arrow. Analytics and the
 * loading and error overlays are off, and all behaviour is inherited from AbstractArticlyActivity.
 */
package com.evdarix.standalone.app.giepresse;

import com.evdarix.standalone.app.giepresse.fragment.HomeArticlyFragment;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;

import fr.epresse.android.R;

@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.container_activity, fragmentClass = HomeArticlyFragment.class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp)
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false, loadingEnabled = false)
public final class HomeArticlyActivity
        extends AbstractArticlyActivity {
}

/*
 * Activity defined only by its annotations. container_activity hosts DetailArticlyFragment in
 * fragmentContainer, and the action bar shows the activity title with an up arrow. Analytics
 * logging and the loading and error interception are disabled, and the rest comes from
 * AbstractArticlyActivity.
 */
package com.evdarix.standalone.app.giepresse;

import com.evdarix.standalone.app.giepresse.fragment.DetailArticlyFragment;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;

import fr.epresse.android.R;

@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.container_activity, fragmentClass = DetailArticlyFragment.class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp)
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false, loadingEnabled = false)
public final class DetailArticlyActivity
    extends AbstractArticlyActivity {
}

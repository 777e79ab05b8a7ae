package com.evdarix.standalone.app.giepresse;

import com.evdarix.standalone.app.giepresse.fragment.EneideSearchFragment;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import fr.epresse.android.R;

/**
 * <p/>
 * A dedicated activity which presents the search results.
 * <p/>
 */
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.container_activity, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseLogo, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, fragmentContainerIdentifier = R.id.fragmentContainer, fragmentClass = EneideSearchFragment.class)
public final class SearchActivity
        extends EpresseActivity
{
}

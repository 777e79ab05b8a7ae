package com.evdarix.standalone.app.giepresse;

import com.evdarix.standalone.app.giepresse.app.AvoidFirstLaunchRedirection;
import com.evdarix.standalone.app.giepresse.fragment.EneideTitleFragment;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import fr.epresse.android.R;

/**
 * Hosts the title page outside the main screen as CategoryActivity hosts a category (the same container, fragment
 * requests by broadcast and action bar); the extras "titleIdentifier", "issueId", "isPremiumKiosk",
 * "forceLaunchDownload" and "closeAfterPurchase" are the fragment's arguments.
 */
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.container_activity,
        fragmentClass = EneideTitleFragment.class, fragmentContainerIdentifier = R.id.fragmentContainer,
        actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
@AvoidFirstLaunchRedirection
public class TitleActivity extends CategoryActivity {
}

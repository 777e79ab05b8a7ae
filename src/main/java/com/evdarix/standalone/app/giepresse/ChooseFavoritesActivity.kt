/*
 * Declares a screen with no body of its own. Its annotations make it inflate the welcome layout
 * and host the favorites-choosing fragment in its container. They also show an up arrow and the
 * logo in the action bar, disable analytics logging and the loading/error interceptor, and opt it
 * out of first-launch redirection.
 */
package com.evdarix.standalone.app.giepresse

import com.evdarix.standalone.app.giepresse.app.AvoidFirstLaunchRedirection
import com.evdarix.standalone.app.giepresse.fragment.ChooseFavoritesFragment
import com.talvovel.droid4me.analytics.AnalyticsLogger
import com.talvovel.droid4me.ext.app.ActivityAnnotations
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor
import fr.epresse.android.R

@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.welcome_activity, fragmentClass = ChooseFavoritesFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseLogo)
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false)
@AvoidFirstLaunchRedirection
internal class ChooseFavoritesActivity : EpresseActivity()

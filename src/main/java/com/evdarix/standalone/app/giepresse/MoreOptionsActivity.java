/*
 * Options screen on the drawer layout, hosting MoreOptionsFragment, that hides the navigation view
 * and allows rotation on newer Android versions.
 */
package com.evdarix.standalone.app.giepresse;

import android.os.Build;
import android.view.View;

import com.evdarix.standalone.app.giepresse.fragment.MoreOptionsFragment;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;

import fr.epresse.android.R;

@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.drawer_main, fragmentClass = MoreOptionsFragment.class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseLogo, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsDrawer)
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false)
public class MoreOptionsActivity
    extends EpresseActivity {

  @Override
  public void onRetrieveDisplayObjects() {
    super.onRetrieveDisplayObjects();

    // drawer_main must contain R.id.navigation, or this null result makes setVisibility throw.
    final View navigation = findViewById(R.id.navigation);
    navigation.setVisibility(View.GONE);
  }

  @Override
  public boolean canRotate() {
    // True on API 26 (Oreo) and later, which makes EpresseActivity.onCreate skip its orientation
    // lock.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }
}

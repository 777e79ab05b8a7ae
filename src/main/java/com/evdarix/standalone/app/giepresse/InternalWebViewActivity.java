/*
 * Hosts InternalWebViewFragment in the container layout and paints the action bar white. It skips
 * EpresseActivity's toolbar and dragger setup and offers each back press to the fragment before
 * the usual handling.
 */
package com.evdarix.standalone.app.giepresse;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.evdarix.standalone.app.giepresse.app.AvoidFirstLaunchRedirection;
import com.evdarix.standalone.app.giepresse.app.EpresseActivityAggregate;
import com.evdarix.standalone.app.giepresse.fragment.InternalWebViewFragment;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.talvovel.droid4me.support.v4.app.SmartFragment;

import fr.epresse.android.R;

/**
 * An Activity which encompass an InternalWebViewFragment
 *
 */
@AvoidFirstLaunchRedirection
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.container_activity, fragmentClass = InternalWebViewFragment.class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp)
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false, loadingEnabled = false)
public class InternalWebViewActivity
    extends EpresseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // We want a white background color
    final ActionBar actionBar = getSupportActionBar();
    // The support action bar may be absent, so the background is only set when one exists.
    if (actionBar != null) {
      actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.white)));
    }
  }

  /**
   * Left empty, so the parent's title clearing and draggerView lookup never run here and
   * draggerView is not assigned by this class.
   */
  @Override
  public void onRetrieveDisplayObjects() {
  }

  @Override
  public void onBackPressed() {
    final SmartFragment openedFragment = getAggregate().getOpenedFragment();
    // A true return from the fragment means it consumed the press and the activity stays.
    // Otherwise the press goes to EpresseActivity, which, with no draggerView, falls back to the
    // default handling.
    if (openedFragment != null && openedFragment instanceof InternalWebViewFragment && ((InternalWebViewFragment) openedFragment).onBackPressed() == true) {
      return;
    }
    if (isFinishing() == false) {
      super.onBackPressed();
    }
  }

}

/*
 * Offer screen hosting OfferPresentationFragment in the welcome layout. Its static helper is the
 * entry point that packs the offer and the former-user flag into the launch intent.
 */
package com.evdarix.standalone.app.giepresse;

import android.content.Context;
import android.content.Intent;

import com.evdarix.standalone.app.giepresse.app.AvoidFirstLaunchRedirection;
import com.evdarix.standalone.app.giepresse.bo.epresse.Offer;
import com.evdarix.standalone.app.giepresse.fragment.OfferPresentationFragment;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;

import fr.epresse.android.R;

/**
 * An Activity which encompass a OfferPresentationFragment
 *
 */
@AvoidFirstLaunchRedirection
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.welcome_activity, fragmentClass = OfferPresentationFragment.class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseLogo, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp)
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false)
public final class OfferPresentationActivity
    extends EpresseActivity {

  /**
   * The extra keys are OfferPresentationFragment's constants, so whatever reads these extras must
   * use the same ones. The offer goes in as a Serializable or Parcelable extra, as putExtra
   * requires, and the activity is started immediately from the given context.
   */
  public static void openOfferPresentationScreen(Context context, Offer offer, boolean isAFormerOdysseyUser) {
    final Intent intent = new Intent(context, OfferPresentationActivity.class);
    intent.putExtra(OfferPresentationFragment.OFFER_EXTRA, offer);
    intent.putExtra(OfferPresentationFragment.IS_FORMER_ODYSSEY_USER_EXTRA, isAFormerOdysseyUser);
    context.startActivity(intent);
  }
}

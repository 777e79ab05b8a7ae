/*
 * Shows an offer popup whose Offer and former-user flag come from fragment arguments. When no
 * offer was passed, they are fetched instead, through MainActivity.retrieveUlyssesOffer and a user
 * lookup by the stored epresse id. onRetrieveBusinessObjectsDone closes the activity if still no
 * offer exists. onFulfillDisplayObjects fills the title, subtitle and a styled price from the
 * offer's information popup. The enjoy button logs to both analytics senders and opens the
 * subscription screen; the cross button closes the activity, as does a subscription-success
 * broadcast. isFormerOdysseyUser switches the background image, price padding and text sizes, and
 * the analytics event and screen names.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.MainActivity;
import com.evdarix.standalone.app.giepresse.UlyssesSubscriptionActivity;
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender;
import com.evdarix.standalone.app.giepresse.bo.epresse.Offer;
import com.evdarix.standalone.app.giepresse.bo.epresse.User;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.widget.CustomTypefaceSpan;
import com.evdarix.standalone.app.giepresse.widget.SuperscriptAdjusterSpan;
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import fr.epresse.android.R;

import org.koin.java.KoinJavaComponent;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.offer_presentation_fragment, homeAsBack = true)
public class OfferPresentationFragment
    extends SimpleEpresseFragment
    implements View.OnClickListener, EpresseAnalyticsSender.AsyncAnalyticsRetriever
{

  /**
   * Argument keys read in onCreateView: the Offer goes in as a Serializable and the flag as a
   * boolean.
   */
  public static String OFFER_EXTRA = "offer";

  public static String IS_FORMER_ODYSSEY_USER_EXTRA = "isFormerOdysseyUser";

  /**
   * Null until set from arguments or by onRetrieveBusinessObjectsCustom; still null after
   * retrieval makes onRetrieveBusinessObjectsDone finish the activity.
   */
  public Offer offer = null;

  /**
   * A missing argument also yields false, since getBoolean defaults to false.
   */
  public boolean isFormerOdysseyUser = false;

  public View enjoy;

  public View exit;

  public TextView title;

  public TextView subtitle;

  public TextView price;

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // The filter admits only SUBSCRIPTION_SUCCESS_ACTION, and onReceive checks the action again
    // before closing the host activity, so a completed subscription dismisses this offer screen.
    return new AppPublics.BroadcastListener()
    {
      @Override
      public IntentFilter getIntentFilter()
      {
        return new IntentFilter(UlyssesSubscriptionActivity.SUBSCRIPTION_SUCCESS_ACTION);
      }

      @Override
      public void onReceive(Intent intent)
      {
        if (UlyssesSubscriptionActivity.SUBSCRIPTION_SUCCESS_ACTION.equals(intent.getAction()))
        {
          final Activity activity = getActivity();
          // Skips when detached or already closing, so finish is not called on a missing or
          // finishing activity.
          if (activity == null || activity.isFinishing())
          {
            return;
          }
          activity.finish();
        }
      }
    };
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final View rootView = super.onCreateView(inflater, container, savedInstanceState);
    final Bundle arguments = getArguments();
    // Without arguments the fields keep their defaults, and onRetrieveBusinessObjectsCustom
    // fetches the offer instead.
    if (arguments != null)
    {
      offer = (Offer) arguments.getSerializable(OFFER_EXTRA);
      isFormerOdysseyUser = arguments.getBoolean(IS_FORMER_ODYSSEY_USER_EXTRA);
    }
    enjoy = rootView.findViewById(R.id.enjoy);
    exit = rootView.findViewById(R.id.crossButton);
    title = rootView.findViewById(R.id.title);
    subtitle = rootView.findViewById(R.id.subtitle);
    price = rootView.findViewById(R.id.price);
    // Only former users get the swapped picture; otherwise the layout's own image stays.
    if (isFormerOdysseyUser)
    {
      final ImageView image = rootView.findViewById(R.id.picture);
      image.setImageResource(R.drawable.ulysses_exodyssey_background);
    }

    enjoy.setOnClickListener(this);
    exit.setOnClickListener(this);
    return rootView;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();
    // Requires offer and its supplement, popups and informationPopup to be non-null by the time
    // this runs.
    final Offer.OfferAdditionnalInfo.OfferPopups.InformationPopup information = offer.supplement.popups.informationPopup;
    this.title.setText(information.title);
    this.subtitle.setText(information.subtitle);
    if (information.priceInfo != null)
    {
      price.setVisibility(View.VISIBLE);

      this.price.setText(getSpannedPriceInfo(information.priceInfo));
      // Regular users get the same padding on all four sides; former users keep their left, top
      // and right padding and only change the bottom.
      if (!isFormerOdysseyUser)
      {
        final int price_padding = getResources().getDimensionPixelSize(R.dimen.offer_presentation_price_padding);
        price.setPadding(price_padding, price_padding, price_padding, price_padding);
      }
      else
      {
        price.setPadding(price.getPaddingLeft(), price.getPaddingTop(), price.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.offer_presentation_exodyssey_price_bottom_padding));
      }
    }
    else
    {
      // Without priceInfo the price view is removed from the layout, not just hidden.
      price.setVisibility(View.GONE);
    }
  }

  @Override
  public void onRetrieveBusinessObjectsCustom()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Fetches only when no offer came in through arguments; otherwise the flag from the arguments
    // is kept and no user lookup is made.
    if (offer == null)
    {
      offer = MainActivity.retrieveUlyssesOffer(true);
      // Analysing the user
      try
      {
        // Any failure in the id lookup or getUser is caught and logged, so the flag keeps its
        // previous value and the screen still shows.
        final String epresseId = KoinJavaComponent.<UserDatabase>get(UserDatabase.class).getEpresseId();
        final User.UserResponseValue customerResponseValue = WebServicesWrapper.getEpresseServicesInstance().getUser(false, epresseId);
        // A null response or a null users field also leaves the flag unchanged.
        if (customerResponseValue != null && customerResponseValue.users != null)
        {
          isFormerOdysseyUser = customerResponseValue.users.isAFormerOdysseyUser;
        }
      }
      catch (Exception exception)
      {
        if (Smartable.log.isWarnEnabled())
        {
          Smartable.log.warn("Unable to retrieve if the current user is a former Odyssey User", exception);
        }
      }
    }
  }

  @Override
  public void onClick(View view)
  {
    if (view == enjoy)
    {
      final Context context = getContext();
      // A null context means the fragment is detached; then nothing is logged or opened.
      if (context != null)
      {
        // Picks ulysse_odyssee_clic_essayer for former users and ulysse_clic_essayer otherwise;
        // the same name goes to both analytics senders.
        final String analyticsEventName = (isFormerOdysseyUser ? EpresseApplication.AzMEEventName.ulysse_odyssee_clic_essayer : EpresseApplication.AzMEEventName.ulysse_clic_essayer).name();
        EpresseApplication.getEpresseAnalyticsSender().logEvent(context, analyticsEventName, null);
        EpresseApplication.getBatchAnalyticsSender().logEvent(analyticsEventName);
        UlyssesSubscriptionActivity.openUlyssesSubscriptionScreen(context, offer);
      }
    }
    else if (view == exit)
    {
      final Activity activity = getActivity();
      if (activity == null || activity.isFinishing())
      {
        return;
      }
      activity.finish();
    }
  }

  @Override
  public void onRetrieveBusinessObjectsDone()
  {
    // When neither the arguments nor retrieval produced an offer, the activity is closed rather
    // than showing the popup.
    if (offer == null)
    {
      final Activity activity = getActivity();
      if (activity == null || activity.isFinishing())
      {
        return;
      }
      activity.finish();
    }
  }

  @Override
  public String getAnalyticsScreenName()
  {
    // Same flag-based choice as the click event: ulysse_odyssee_popup_offre for former users,
    // ulysse_popup_offre otherwise.
    return (isFormerOdysseyUser ? EpresseApplication.AnalyticsScreenName.ulysse_odyssee_popup_offre : EpresseApplication.AnalyticsScreenName.ulysse_popup_offre).name();
  }

  @Override
  public Bundle getAnalyticsExtraInfo()
  {
    return null;
  }

  /**
   * Builds the price text from number, exponent, frequency and duration. Number and exponent use
   * the bold font and the rest the light one; the exponent is raised as a superscript, shifted by
   * exponentPositionPercentage. Null or empty parts become "". For example, "9", "99", "/month",
   * "trial" gives "999/month\ntrial", 15 chars, with bold over [0,3) and light over [3,15).
   */
  public final SpannableStringBuilder getSpannedPriceInfo(Offer.OfferAdditionnalInfo.OfferPopups.InformationPopup.PriceInformation priceInfo)
  {
    // Generating the different percentages
    float numberPercentage = 3f;
    float exponentPercentage = 1.33f;
    float exponentPositionPercentage = 0.3f;
    float monthPricePercentage = 1;
    float trialPeriodPercentage = 0.6f;
    // Former users keep the first set of factors; everyone else gets a smaller number and
    // exponent, a different exponent offset, and larger frequency and duration sizes.
    if (!isFormerOdysseyUser)
    {
      numberPercentage = 1.95f;
      exponentPercentage = 0.75f;
      exponentPositionPercentage = 0.7f;
      monthPricePercentage = 1.17f;
      trialPeriodPercentage = 1.17f;
    }
    // Preparing the different string chunks
    final String number = TextUtils.isEmpty(priceInfo.number) ? "" : priceInfo.number;
    final String exponent = TextUtils.isEmpty(priceInfo.exponent) ? "" : priceInfo.exponent;
    final String frequency = TextUtils.isEmpty(priceInfo.frequency) ? "" : priceInfo.frequency;
    // The line break depends on duration, so an empty duration leaves no trailing newline.
    final String separator = TextUtils.isEmpty(priceInfo.duration) ? "" : "\n";
    final String duration = TextUtils.isEmpty(priceInfo.duration) ? "" : priceInfo.duration;
    // Getting the fonts
    final Typeface boldFont;
    boldFont = ResourcesCompat.getFont(getContext(), R.font.rockwell_bold);
    final Typeface lightFont;
    lightFont = ResourcesCompat.getFont(getContext(), R.font.rockwell);
    final SpannableStringBuilder spannedString;
    // Both branches produce the same text and spans. From Lollipop on, append with a span attaches
    // each size span as its chunk is added; the other branch builds the full string first and
    // places spans by a running index.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      spannedString = new SpannableStringBuilder();
      spannedString.append(number, new RelativeSizeSpan(numberPercentage), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // Recorded before appending so the superscript spans cover exactly the exponent; with "9"
      // and "99" it is 1 and the spans cover [1,3).
      final int exponentStartPosition = spannedString.length();
      spannedString.append(exponent, new RelativeSizeSpan(exponentPercentage), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannedString.setSpan(new SuperscriptSpan(), exponentStartPosition, exponentStartPosition + exponent.length(), SpannedString.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannedString.setSpan(new SuperscriptAdjusterSpan(exponentPositionPercentage), exponentStartPosition, exponentStartPosition + exponent.length(), SpannedString.SPAN_EXCLUSIVE_EXCLUSIVE);
      final int fontStartPosition = spannedString.length();
      // fontStartPosition marks the end of number plus exponent; bold covers everything before it,
      // and light covers everything after, including the separator.
      spannedString.setSpan(new CustomTypefaceSpan(boldFont), 0, fontStartPosition, SpannedString.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannedString.append(frequency, new RelativeSizeSpan(monthPricePercentage), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannedString.append(separator);
      spannedString.append(duration, new RelativeSizeSpan(trialPeriodPercentage), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannedString.setSpan(new CustomTypefaceSpan(lightFont), fontStartPosition, spannedString.length(), SpannedString.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    else
    {
      final StringBuilder completeString = new StringBuilder();
      completeString.append(number).append(exponent).append(frequency).append(separator).append(duration);
      spannedString = new SpannableStringBuilder(completeString.toString());
      int index = 0;
      // The running index walks the same chunk boundaries: with "9", "99", "/month", "trial" it
      // goes 0, 1, 3 (fontStartPosition), 9, then 10 after the separator.
      spannedString.setSpan(new RelativeSizeSpan(numberPercentage), index, index + number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      index += number.length();
      spannedString.setSpan(new RelativeSizeSpan(exponentPercentage), index, index + exponent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannedString.setSpan(new SuperscriptSpan(), index, index + exponent.length(), SpannedString.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannedString.setSpan(new SuperscriptAdjusterSpan(exponentPositionPercentage), index, index + exponent.length(), SpannedString.SPAN_EXCLUSIVE_EXCLUSIVE);
      index += exponent.length();
      // The bold font covers the number and the exponent, the light one the rest
      final int fontStartPosition = index;
      spannedString.setSpan(new RelativeSizeSpan(monthPricePercentage), index, index + frequency.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      index += frequency.length();
      index += separator.length();
      // The duration span starts after the separator and runs to the end; when duration is empty
      // the range is empty.
      spannedString.setSpan(new RelativeSizeSpan(trialPeriodPercentage), index, spannedString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannedString.setSpan(new CustomTypefaceSpan(boldFont), 0, fontStartPosition, SpannedString.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannedString.setSpan(new CustomTypefaceSpan(lightFont), fontStartPosition, completeString.length(), SpannedString.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return spannedString;
  }

}

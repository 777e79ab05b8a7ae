/*
 * Detail screen for an Articly content, built on AbstractArticlyFragment. It shows a close button
 * and, when the article title, lead and media title are all present, a share button. Those texts
 * come from the arguments and the URL from getUrlToOpen; together they feed the share intent and
 * the analytics bundles. Share, read and purchase events are each sent to both analytics senders
 * with a bundle from getAnalyticsExtraInfo.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender;
import com.evdarix.standalone.app.giepresse.app.UserSettingsKt;

import fr.epresse.android.R;

/**
 * Detailed view of an Articly content.
 */
public final class DetailArticlyFragment
    extends AbstractArticlyFragment
    implements View.OnClickListener, EpresseAnalyticsSender.AsyncAnalyticsRetriever
{

  public View shareButton;

  public View crossButton;

  public String sharedMediaTitle;

  public String sharedArticleTitle;

  public String sharedArticleLead;

  public String sharedURL;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = super.onCreateView(inflater, container, savedInstanceState);
    crossButton = view.findViewById(R.id.crossButton);
    crossButton.setOnClickListener(this);
    crossButton.setVisibility(View.VISIBLE);
    shareButton = view.findViewById(R.id.shareButton);
    shareButton.setOnClickListener(this);
    // The toolbar is inherited from the parent fragment and made visible here.
    toolbar.setVisibility(View.VISIBLE);
    final Bundle bundle;
    // Without arguments every shared field stays null, so the share button is not made visible.
    if ((bundle = getArguments()) != null) {
      sharedArticleTitle = bundle.getString("articleTitle");
      sharedArticleLead = bundle.getString("articleLead");
      sharedMediaTitle = bundle.getString("mediaTitle");
      sharedURL = getUrlToOpen();
    }
    // All three texts must be non-empty for sharing to be offered; sharedURL is not checked.
    if (TextUtils.isEmpty(sharedArticleTitle) == false && TextUtils.isEmpty(sharedMediaTitle) == false && TextUtils.isEmpty(sharedArticleLead) == false) {
      shareButton.setVisibility(View.VISIBLE);
    }
    return view;
  }

  @Override
  public void onClick(View view) {
    final Activity activity = getActivity();
    // Clicks are ignored once the activity is gone or finishing.
    if (activity != null && activity.isFinishing() == false) {
      if (view == crossButton) {
        // just close current activity
        activity.finish();
      }
      else if (view == shareButton) {
        final Bundle bundle = getAnalyticsExtraInfo();
        EpresseApplication.getEpresseAnalyticsSender().logEvent(activity, EpresseApplication.AzMEEventName.Articles_partager.name(), bundle);
        // The batch sender gets two events: one carrying the media title and one carrying the
        // article title.
        EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.articles_partager_mag.name(), sharedMediaTitle, bundle);
        EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.articles_partager_titre.name(), sharedArticleTitle, bundle);
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject is formatted from the media and article titles; the body adds the lead and
        // the URL.
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.articly_share_subject, sharedMediaTitle, sharedArticleTitle));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.articly_share_text, sharedMediaTitle, sharedArticleTitle, sharedArticleLead, sharedURL));
        try {
          // Shows a chooser; if no app can handle text/plain, ActivityNotFoundException is caught
          // and a toast is shown.
          activity.startActivity(Intent.createChooser(intent, getString(R.string.articly_share_chooser_title)));
        }
        catch (ActivityNotFoundException exception) {
          Toast.makeText(activity, R.string.articly_unable_to_share, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  @Override
  public void sendReadTitleEvent(FragmentActivity activity, boolean canLaunchReader) {
    final Bundle bundle = getAnalyticsExtraInfo();
    // Records whether the reader could be opened ("reader") or a download is needed ("download").
    bundle.putString("result", canLaunchReader ? "reader" : "download");
    EpresseApplication.getEpresseAnalyticsSender().logEvent(activity, EpresseApplication.AzMEEventName.Articles_lire.name(), bundle);
    EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.articles_lire_mag.name(), sharedMediaTitle, bundle);
    EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.articles_lire_titre.name(), sharedArticleTitle, bundle);
  }

  @Override
  public void sendOpenTitleForPurchaseEvent(FragmentActivity activity) {
    final Bundle bundle = getAnalyticsExtraInfo();
    EpresseApplication.getEpresseAnalyticsSender().logEvent(activity, EpresseApplication.AzMEEventName.Articles_achat.name(), bundle);
    EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.articles_achat_mag.name(), sharedMediaTitle, bundle);
    EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.articles_achat_titre.name(), sharedArticleTitle, bundle);
  }

  @Override
  public String getAnalyticsScreenName() {
    return EpresseApplication.AnalyticsScreenName.articles_ecran_detail.name();
  }

  @Override
  public Bundle getAnalyticsExtraInfo() {
    // A fresh bundle is built on each call, so callers can add keys such as "result" without
    // affecting other events.
    final Bundle bundle = new Bundle();
    bundle.putString("magazine_title", sharedMediaTitle);
    bundle.putString("article_title", sharedArticleTitle);
    final FragmentActivity activity = getActivity();
    if (activity != null) {
      // The offer type is added only while an activity is attached.
      bundle.putString("typeOffre", UserSettingsKt.getUserOfferType(activity));
    }
    return bundle;
  }

}

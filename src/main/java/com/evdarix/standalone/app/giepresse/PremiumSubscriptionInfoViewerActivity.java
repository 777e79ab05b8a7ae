/*
 * Dialog-style screen that fills a title and a description from the launching intent's
 * "popupTitle" and "popupContent" extras and renders both as HTML; it supplies the layout and root
 * view ids to its AbstractTitleDialogActivity parent.
 */
package com.evdarix.standalone.app.giepresse;

import android.widget.TextView;

import com.evdarix.standalone.app.giepresse.widget.WidgetUtilsKt;

import fr.epresse.android.R;

/**
 * Shows information on a premium subscription offer
 */
public final class PremiumSubscriptionInfoViewerActivity
        extends AbstractTitleDialogActivity
{

    @Override
    public int getLayoutId()
    {
        return R.layout.premium_subscription_info_viewer_activity;
    }

    @Override
    public int getRootViewId()
    {
        return R.id.premiumSubscriptionInfoViewer;
    }

    @Override
    public void onRetrieveDisplayObjects()
    {
        super.onRetrieveDisplayObjects();

        final TextView titleTextView = findViewById(R.id.premiumOfferTitle);
        final TextView descriptionTextView = findViewById(R.id.premiumOfferDescription);

        // A missing extra yields null here, and that null is passed on to setTextFromHtml
        // unchanged.
        WidgetUtilsKt.setTextFromHtml(titleTextView, getIntent().getStringExtra("popupTitle"));
        WidgetUtilsKt.setTextFromHtml(descriptionTextView, getIntent().getStringExtra("popupContent"));
    }

}

/*
 * Article home screen that, depending on its "isTopArticleScreen" and "showToolbar" arguments,
 * shows the toolbar with back navigation and a top-articles title. It also picks the analytics
 * screen name from the same flag and reports the user's offer type as extra analytics data.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender;
import com.evdarix.standalone.app.giepresse.app.UserSettingsKt;

import fr.epresse.android.R;

public final class HomeArticlyFragment extends AbstractArticlyFragment implements EpresseAnalyticsSender.AsyncAnalyticsRetriever {

    public boolean isTopArticleScreen;
    public boolean isToolbarVisible;

    /**
     * Both AsyncAnalyticsRetriever callbacks have empty bodies, so no title events are sent from
     * this screen.
     */
    @Override
    public void sendReadTitleEvent(FragmentActivity activity, final boolean hasOnlyCurrentIssue) {
    }

    @Override
    public void sendOpenTitleForPurchaseEvent(FragmentActivity activity) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class has already inflated the layout and set up its toolbar; the arguments are
        // read afterwards to adjust it.
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            isTopArticleScreen = bundle.getBoolean("isTopArticleScreen", false);
            isToolbarVisible = bundle.getBoolean("showToolbar", false);
        }
        // Shown only when either flag is true; otherwise the toolbar keeps the visibility set in
        // the layout.
        if (isTopArticleScreen || isToolbarVisible) {
            Toolbar toolbar = v.findViewById(R.id.toolbar);
            if (toolbar != null) {
                if (isTopArticleScreen) {
                    //Custom title text view of the toolbar
                    final TextView textView = toolbar.findViewById(R.id.customToolbarTitle);
                    textView.setText(R.string.articly_top_articles);
                }
                // Clears the built-in title so only the custom title view shows text.
                toolbar.setTitle("");
                // Replaces the base listener with the same back handling: nothing happens if the
                // activity is gone or finishing.
                toolbar.setNavigationOnClickListener(view -> {
                    final Activity activity = getActivity();
                    if (activity == null || activity.isFinishing() == true) {
                        // No op
                    } else {
                        activity.onBackPressed();
                    }
                });
                toolbar.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }

    @Override
    public String getAnalyticsScreenName() {
        // For example, "isTopArticleScreen" true reports articles_top_liste, and a missing bundle
        // reports articles_ecran_principal.
        if (isTopArticleScreen) {
            return EpresseApplication.AnalyticsScreenName.articles_top_liste.name();
        } else {
            return EpresseApplication.AnalyticsScreenName.articles_ecran_principal.name();
        }
    }

    @Override
    public Bundle getAnalyticsExtraInfo() {
        Bundle bundle = new Bundle();
        Context context = getContext();
        if (context != null) {
            // The offer type is added only while the fragment is attached; otherwise an empty
            // bundle is returned.
            bundle.putString("typeOffre", UserSettingsKt.getUserOfferType(context));
        }
        return bundle;
    }
}

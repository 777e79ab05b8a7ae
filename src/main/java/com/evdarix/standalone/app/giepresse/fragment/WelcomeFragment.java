/*
 * Shows a welcome screen with three buttons: activate, login and skip. onCreateView finds the
 * three views, onFulfillDisplayObjects attaches the click listener, and onClick routes each button
 * to a screen after logging an analytics event. Activate opens a WebViewActivity on the
 * subscription URL with the device id added, login opens AuthenticationActivity, and skip resumes
 * the calling intent or MainActivity and then finishes. When a final identification broadcast
 * arrives while a user is logged in, the fragment starts DownloadService with the "userChanged"
 * action and closes. The analytics screen name is fixed and no extra info is sent.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.standalone.app.giepresse.AuthenticationActivity;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.MainActivity;
import com.evdarix.standalone.app.giepresse.WebViewActivity;
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender;
import com.evdarix.standalone.app.giepresse.app.TokenKind;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.service.DownloadService;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import fr.epresse.android.R;

import org.koin.java.KoinJavaComponent;

/**
 * Manage the welcome UI
 *
 */
@ActivityAnnotations.FragmentAnnotation(homeAsBack = true, layoutIdentifier = R.layout.welcome_fragment)
public class WelcomeFragment extends SimpleEpresseFragment implements View.OnClickListener, EpresseAnalyticsSender.AsyncAnalyticsRetriever {

    /**
     * Set in onCreateView from the layout; onClick compares the clicked view to it by identity.
     */
    public View activate;

    public View login;

    public View skip;

    @Override
    public AppPublics.BroadcastListener getBroadcastListener() {
        return new AppPublics.BroadcastListener() {
            @Override
            public IntentFilter getIntentFilter() {
                IntentFilter intentFilter = new IntentFilter();
                EpresseApplication.getTokenKeeper().appendTo(intentFilter, TokenKind.FinalIdentification);
                return intentFilter;
            }

            @Override
            public void onReceive(Intent intent) {
                // Both conditions must hold, so an identification that leaves no logged-in user
                // keeps the welcome screen open.
                if (EpresseApplication.getTokenKeeper().belongsTo(intent, TokenKind.FinalIdentification)
                        && KoinJavaComponent.<UserDatabase>get(UserDatabase.class).isUserLoggedIn()) {
                    // The service is started with the "userChanged" action before the activity
                    // finishes.
                    WelcomeFragment.this.getActivity().startService(new Intent(WelcomeFragment.this.getActivity(), DownloadService.class).setAction("userChanged"));
                    WelcomeFragment.this.getActivity().finish();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        activate = rootView.findViewById(R.id.activate);
        login = rootView.findViewById(R.id.login);
        skip = rootView.findViewById(R.id.skip);

        return rootView;
    }

    @Override
    public void onRetrieveBusinessObjectsCustom() throws LifeCycle.BusinessObjectUnavailableException {
    }

    @Override
    public void onRetrieveBusinessObjectsDone() {
    }

    @Override
    public void onFulfillDisplayObjects() {

        // This needs the three fields that onCreateView assigned.
        activate.setOnClickListener(this);
        login.setOnClickListener(this);
        skip.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v == activate) {

            EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(),
                    EpresseApplication.AzMEEventName.incitation_connexion_orange.name(), null);

            String url = getResources().getString(R.string.orangeSubscriptionUri);
            // The device's ANDROID_ID is appended after "&vendor_id_android=", which expects the
            // resource URI to already have a query string. For example, a base of "…?a=1" becomes
            // "…?a=1&vendor_id_android=<id>".
            startActivity(new Intent(getActivity(), WebViewActivity.class)
                    .putExtra("uri", url + "&vendor_id_android=" + Settings.Secure.getString(WelcomeFragment.this.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID)));
        } else if (v == login) {

            EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(),
                    EpresseApplication.AzMEEventName.incitation_connexion_login.name(), null);

            startActivity(new Intent(getActivity(), AuthenticationActivity.class));
        } else if (v == skip) {

            EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(),
                    EpresseApplication.AzMEEventName.incitation_connexion_passer.name(), null);

            // Skip goes back to the intent that led to the welcome screen, if one was recorded;
            // otherwise it goes to MainActivity. The welcome activity is finished in both cases.
            Intent initialIntent = ActivityController.extractCallingIntent(getActivity());
            if (initialIntent == null) {
                initialIntent = new Intent(getActivity(), MainActivity.class);
            }
            startActivity(initialIntent);
            getActivity().finish();
        }
    }

    @Override
    public String getAnalyticsScreenName() {
        return EpresseApplication.AnalyticsScreenName.incitation_connexion.name();
    }

    @Override
    public Bundle getAnalyticsExtraInfo() {
        // No extra analytics parameters go with the screen event.
        return null;
    }
}

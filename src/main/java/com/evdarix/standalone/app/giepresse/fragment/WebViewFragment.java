/*
 * Loads a web page chosen by a WebViewAction taken from the fragment arguments, or else a raw
 * "uri" argument, into the inherited webView. onCreateView reads the arguments.
 * onRetrieveBusinessObjectsCustom logs action-specific analytics, may start an authentication job,
 * and stores the user in userIdentifiers. loadDefinedUri then builds the final URL from that
 * action and from whether the user is logged in, using getSASUri for logged-in users. A broadcast
 * listener handles final identification tokens and "jsBackAction" intents. isAuthenticating is
 * shared by retrieval, the listener and onStop, so that an unfinished authentication job is
 * reported as cancelled.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.evdarix.standalone.app.giepresse.AuthenticationActivity;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.MainActivity;
import com.evdarix.standalone.app.giepresse.app.EpresseFragmentAggregate;
import com.evdarix.standalone.app.giepresse.app.TokenKind;
import com.evdarix.standalone.app.giepresse.app.UserSettingsKt;
import com.evdarix.standalone.app.giepresse.bo.WebViewsConfiguration;
import com.evdarix.standalone.app.giepresse.bo.epresse.User.UserResponseValue;
import com.evdarix.standalone.app.giepresse.db.User;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.db.UserType;
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import fr.epresse.android.R;

import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * Manage WebViews in the app
 *
 */
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.FragmentAnnotation(homeAsBack = true, layoutIdentifier = R.layout.webview_fragment)
public class WebViewFragment extends AbstractWebViewFragment
{

    /**
     * Source of every page URI that loadDefinedUri picks from (sasUri, offersUri, profileUri,
     * cgvu, faq and so on); it is created once per fragment instance.
     */
    public final WebViewsConfiguration webViewsConfiguration = WebViewsConfiguration.create();

    /**
     * Set to true when the authentication job starts for a logged-out MyAccountAction. It is
     * cleared by a final identification broadcast for the account actions. While it is still true,
     * onStop logs the job as cancelled.
     */
    public boolean isAuthenticating = false;
    public UserDatabase userDatabase = KoinJavaComponent.get(UserDatabase.class);
    /**
     * Filled by onRetrieveBusinessObjectsCustom from the user database and may be null when no
     * user is stored. loadDefinedUri reads the user's id from it.
     */
    public User userIdentifiers;
    /**
     * Stays NotDefined unless a "webviewAction" argument is given; in that case loadDefinedUri
     * leaves uri as it was.
     */
    public WebViewAction webViewAction = WebViewAction.NotDefined;

    @Override
    public AppPublics.BroadcastListener getBroadcastListener() {
        return new AppPublics.BroadcastListener() {
            @Override
            public IntentFilter getIntentFilter()
            {
                IntentFilter intentFilter = new IntentFilter();
                EpresseApplication.getTokenKeeper().appendTo(intentFilter, TokenKind.FinalIdentification);
                intentFilter.addAction("jsBackAction");
                // Adding this instance's hash code as a category lets a sender target this
                // fragment. Android matches an intent when all of its categories are in the
                // filter, so intents that carry no category still match.
                intentFilter.addCategory(String.valueOf(WebViewFragment.this.hashCode()));
                return intentFilter;
            }

            @Override
            public void onReceive(Intent intent)
            {
                // The identification branch only applies to the two account pages. For any other
                // action, a token intent falls through to the else-if, which only acts when the
                // action is "jsBackAction".
                if (EpresseApplication.getTokenKeeper().belongsTo(intent, TokenKind.FinalIdentification) && (webViewAction == WebViewAction.MyAccountAction || webViewAction == WebViewAction.CreditAndSubscriptionAction))
                {
                    isAuthenticating = false;
                    FragmentActivity activity = WebViewFragment.this.getActivity();
                    // The flag is cleared even when identification did not leave a logged-in user,
                    // so onStop will not log a cancellation; in that case nothing is refreshed.
                    if (userDatabase.isUserLoggedIn()) {
                        if (activity != null) {
                            EpresseApplication.getEpresseAnalyticsSender().logJobEvent(activity, EpresseApplication.AzMEEventName.utilisateur_authentifié.name(), EpresseApplication.AzMEJobName.authentification.name(), null);
                            EpresseApplication.getEpresseAnalyticsSender().logEndJob(activity, EpresseApplication.AzMEJobName.authentification.name());
                        }
                        WebViewFragment.this.refreshBusinessObjectsAndDisplay(true,true);
                    }
                } else if ("jsBackAction".equals(intent.getAction())) {
                    String jsBackActionName = intent.getStringExtra("jsBackActionName");
                    // A "connection-cancel" back action first gives onConnectionCanceled the
                    // chance to open the login screen, which it only does for the offers page.
                    if ("connection-cancel".equals(jsBackActionName)) {
                        onConnectionCanceled();
                    }
                    // The offers page is not backed out of, so the user stays on it (possibly
                    // beneath the authentication screen just opened). Every other action leaves
                    // through the activity's back handling.
                    if (webViewAction != WebViewAction.OffersAction) {
                        WebViewFragment.this.getActivity().onBackPressed();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // A "webviewAction" argument takes precedence, and "uri" is read only when that key is
        // absent. Without arguments, the action stays NotDefined and uri keeps whatever value the
        // superclass gave it.
        if (this.getArguments() != null) {
            if (this.getArguments().containsKey("webviewAction")) {
                webViewAction = (WebViewAction) this.getArguments().getSerializable("webviewAction");
            } else {
                this.uri = this.getArguments().getString("uri");
            }
        }

        return fragmentView;
    }

    /**
     * Opens the authentication screen only when the offers page is shown and no user is logged in;
     * in every other case it does nothing.
     */
    public void onConnectionCanceled() {
        if (WebViewAction.OffersAction == webViewAction && !userDatabase.isUserLoggedIn()) {
            startActivity(new Intent(getActivity(), AuthenticationActivity.class));
        }
    }

    @Override
    public void tagStartActivity()
    {
        // screenName stays null for a null action and for NotDefined, and in that case no screen
        // event is sent.
        String screenName = null;
        if (this.webViewAction != null) {
            switch (this.webViewAction) {
                case OffersAction:
                    screenName = EpresseApplication.AnalyticsScreenName.nos_offres.name();
                    break;
                case MyAccountAction:
                    screenName = EpresseApplication.AnalyticsScreenName.mon_compte.name();
                    break;
                case CreditAndSubscriptionAction:
                    screenName = EpresseApplication.AnalyticsScreenName.mes_credits.name();
                    break;
                case CGVU:
                case FAQ:
                    // These two actions use the enum constant's own name as the screen name, that
                    // is "CGVU" or "FAQ".
                    screenName = this.webViewAction.name();
                    break;
                case PrivacyPolicy:
                    screenName = EpresseApplication.AnalyticsScreenName.privacy_policy.name();
                    break;
                default:
                    break;
            }
        }

        if (screenName != null) {
            // The same screen name goes to both analytics senders.
            EpresseApplication.getEpresseAnalyticsSender().onStartActivity(this.getActivity(), screenName, null);
            EpresseApplication.getBatchAnalyticsSender().sendOpenScreenEvent(screenName, null);
        }
    }

    @Override
    public void tagEndActivity()
    {
        // The cast requires the aggregate to be an EpresseFragmentAggregate.
        final EpresseFragmentAggregate fragmentAggregate = (EpresseFragmentAggregate)getAggregate();
        fragmentAggregate.getEpresseAnalyticsSender().onEndActivity(getActivity());
    }

    @Override
    public void onStop()
    {
        // The finally block makes sure super.onStop runs even if analytics logging throws.
        try
        {
            // An authentication still in progress is reported as cancelled
            if (isAuthenticating == true)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Stopping the 'authentification' job and notify with event 'authentification_annulee'");
                }
                // This logs the cancel event and then ends the job, the same order the listener
                // uses when authentication succeeds.
                EpresseApplication.getEpresseAnalyticsSender().logJobEvent(getActivity(), EpresseApplication.AzMEEventName.authentification_annulee.name(),
                        EpresseApplication.AzMEJobName.authentification.name(), null);
                EpresseApplication.getEpresseAnalyticsSender().logEndJob(getActivity(), EpresseApplication.AzMEJobName.authentification.name());
            }
        }
        finally
        {
            super.onStop();
        }
    }

    @Override
    public void onRetrieveBusinessObjectsCustom() throws LifeCycle.BusinessObjectUnavailableException
    {
        UserResponseValue userResponseValue = null;
        super.onRetrieveBusinessObjectsCustom();

        // OffersAction, CreditAndSubscriptionAction and FAQ have no case, so nothing is logged for
        // them here.
        if (this.webViewAction != WebViewAction.NotDefined) {
            switch (this.webViewAction) {
                case MyAccountAction:
                    if (!this.userDatabase.isUserLoggedIn()) {
                        ((EpresseFragmentAggregate) getAggregate()).getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.clic_identifiez_vous.name(), null);
                        if (log.isDebugEnabled()) {
                            log.debug("Starting the 'authentification' job");
                        }
                        EpresseApplication.getEpresseAnalyticsSender().logStartJob(getActivity(), EpresseApplication.AzMEJobName.authentification.name(), null);
                        // The flag is set only after the job has started, so that the listener or
                        // onStop can close the job later.
                        this.isAuthenticating = true;
                    }
                    break;
                case PrivacyPolicy:
                    ((EpresseFragmentAggregate) getAggregate()).getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.clic_privacy_policy.name(), null);
                    break;
                case CGVU:
                    ((EpresseFragmentAggregate) getAggregate()).getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.clic_cgu.name(), null);
                    break;
            }
        }

        // Call Epresse api to know usertype
        // 1 - get identifiers
        this.userIdentifiers = this.userDatabase.getUser();
        // The remote lookup only runs for a stored user with valid identifiers whose type is still
        // UNKNOWN; otherwise nothing past this point runs.
        if (userIdentifiers != null && userIdentifiers.hasValidIdentifiers()) {
            if (userIdentifiers.getUserType() == UserType.UNKNOWN) {
                // 2 - fetch the user properties
                try {
                    // Any failure is ignored and leaves userResponseValue null. sendUserAppInfo
                    // and the detection call below still run after a failure.
                    userResponseValue = WebServicesWrapper.getEpresseServicesInstance().getUser(true, userIdentifiers.getEpresseId());
                } catch (Exception ex) {
                    // Nothing to do
                }
                // 3 - send the user app info
                EpresseApplication.sendUserAppInfo(getContext(), userIdentifiers);

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The response passed here may be null if the lookup above failed.
                    UserSettingsKt.launchOrangeUserDetection(activity, userResponseValue);
                }

                // User properties (the email and identifie=true) are logged only when the response
                // contains users, and errors while logging them are ignored.
                if (userResponseValue != null && userResponseValue.users != null) {
                    try {
                        Bundle params = new Bundle();
                        params.putString(EpresseApplication.FirebaseUserAttributesName.userEmail.name(), userResponseValue.users.email);
                        params.putBoolean(EpresseApplication.FirebaseUserAttributesName.identifie.name(), true);
                        EpresseApplication.getEpresseAnalyticsSender().logUserProperties(getActivity(), params);
                    } catch (Exception ex) {
                        // Do Nothing
                    }
                }
            }
        }
    }

    @Override
    public void onRetrieveBusinessObjectsDone()
    {
    }

    @Override
    public void onTimeOut(WebView webView, String failingUrl)
    {
    }

    @Override
    public boolean onBackPressed() {
        // Back first moves through the webView's page history; only when there is no history left
        // is the event passed to the superclass.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void loadDefinedUri(String androidId) {
        log.debug("Webview - loadDefinedUri");
        // For NotDefined, the switch is skipped, so the uri from the arguments is loaded as it is
        // and toolbar visibility is left untouched.
        if (webViewAction != WebViewAction.NotDefined) {
            switch (webViewAction) {
                case OffersAction:
                    if (userDatabase.isUserLoggedIn()) {
                        // A logged-in user gets a URL built by getSASUri from sasUri, the user's
                        // id and the target page. If userIdentifiers is null, an empty id is
                        // passed.
                        uri = getSASUri(webViewsConfiguration.sasUri, userIdentifiers == null ? "" : userIdentifiers.getEpresseId(), webViewsConfiguration.offersUri);
                    } else {
                        uri = webViewsConfiguration.offersUri;
                    }
                    toolbar.setVisibility(View.VISIBLE);
                    break;
                case MyAccountAction:
                    if (userDatabase.isUserLoggedIn()) {
                        uri = getSASUri(webViewsConfiguration.sasUri, userIdentifiers.getEpresseId(), webViewsConfiguration.profileUri);
                        toolbar.setVisibility(View.VISIBLE);
                    } else {
                        // A logged-out user gets the login-subscription URI with androidId
                        // appended directly, as base followed by id. The toolbar is not made
                        // visible on this path.
                        uri = webViewsConfiguration.loginSubscriptionUri + androidId;
                    }
                    break;
                case CreditAndSubscriptionAction:
                    if (userDatabase.isUserLoggedIn()) {
                        // When the user is logged out, uri is not changed, so whatever value it
                        // held before is loaded.
                        uri = getSASUri(webViewsConfiguration.sasUri, userIdentifiers.getEpresseId(), webViewsConfiguration.creditAndSubscriptionUri);
                    }
                    toolbar.setVisibility(View.VISIBLE);
                    break;
                case CGVU:
                    if (userDatabase.isUserLoggedIn()) {
                        uri = getSASUri(webViewsConfiguration.sasUri, userIdentifiers.getEpresseId(), webViewsConfiguration.cgvu);
                    } else {
                        uri = webViewsConfiguration.cgvu;
                    }
                    toolbar.setVisibility(View.VISIBLE);
                    break;
                case FAQ:
                    if (userDatabase.isUserLoggedIn()) {
                        uri = getSASUri(webViewsConfiguration.sasUri, userIdentifiers.getEpresseId(), webViewsConfiguration.faq);
                        toolbar.setVisibility(View.VISIBLE);
                    } else {
                        uri = webViewsConfiguration.faq;
                    }
                    // This second call makes the toolbar visible on both FAQ paths.
                    toolbar.setVisibility(View.VISIBLE);
                    break;
                case PrivacyPolicy:
                    if (userDatabase.isUserLoggedIn()) {
                        uri = getSASUri(webViewsConfiguration.sasUri, userIdentifiers.getEpresseId(), webViewsConfiguration.privacyPolicy);
                    } else {
                        uri = webViewsConfiguration.privacyPolicy;
                    }
                    toolbar.setVisibility(View.VISIBLE);
                    break;
                default:
                    toolbar.setVisibility(View.GONE);
                    break;
            }
        }
        log.debug("Webview - loadUrl");
        webView.loadUrl(uri);
    }

    /**
     * Chooses an event by login state and opens MainActivity, copying the current intent's
     * "isFromPush" extra (default false). It finishes this activity only when asked to. Nothing
     * happens if the activity is null or already finishing.
     */
    public final void closeWelcomeScreen(boolean callFragmentActivityFinish) {
        String analyticsEvent;
        if (userDatabase.isUserLoggedIn()) {
            analyticsEvent = EpresseApplication.AzMEEventName.connecte_suite_offre_bienvenue.name();
        } else {
            analyticsEvent = EpresseApplication.AzMEEventName.non_connecte_suite_offre_bienvenue.name();
        }

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            ((EpresseFragmentAggregate) getAggregate()).getEpresseAnalyticsSender().logEvent(activity, analyticsEvent, null);
            startActivity(new Intent(activity, MainActivity.class)
                    .putExtra("isFromPush", getActivity().getIntent().getBooleanExtra("isFromPush", false)));
            if (callFragmentActivityFinish) {
                activity.finish();
            }
        }
    }

    @Override
    public void doActionAfterSignIn(boolean signinFinale) {
        // A final sign-in done in modal mode closes the whole activity; every other case goes to
        // the superclass.
        if (signinFinale && isModalSignin) {
            // Close this activity
            getActivity().finish();
        } else {
            super.doActionAfterSignIn(signinFinale);
        }
    }

    /**
     * User won't subscribe to any mag
     */
    @Override
    public void doOnUserRefuseOffer(JSONObject response, boolean neverAskThisOfferAgain) {

        if (neverAskThisOfferAgain) {
            // The flag is only ever written as true, so a later false never clears it. commit
            // writes synchronously.
            getPreferences().edit().putBoolean("neverAskWelcomeScreen", neverAskThisOfferAgain).commit();
        }

        // Refusing an offer always leaves the welcome screen and finishes the activity.
        closeWelcomeScreen(true);
    }

    /**
     * Selects the page in loadDefinedUri, the screen name in tagStartActivity and the analytics
     * logged during retrieval.
     */
    public enum WebViewAction {
        NotDefined,
        MyAccountAction,
        CreditAndSubscriptionAction,
        OffersAction,
        CGVU,
        FAQ,
        PrivacyPolicy
    }
}

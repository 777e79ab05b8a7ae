/*
 * Base screen that shows a web page in a WebView and connects it to the native app. onCreateView
 * finds the views and sets up the WebView. onFulfillDisplayObjects then installs a client that
 * switches the loading and error views, arms a six-second time-out check and routes deep links; it
 * registers the fragment as the "EpresseAndroid" Javascript object before asking the subclass to
 * load its URL. The page calls notifyNative with an action name and a JSON payload, which drives
 * sign-in, logout, coupon tagging, internal-browser pages, purchases and back navigation.
 * Purchases go through WebViewOfferHandler: it loads a signed SAS URL, or parks the offer until
 * the user-identifiers broadcast that follows sign-in.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evdarix.standalone.app.giepresse.AuthenticationActivity;
import com.evdarix.standalone.app.giepresse.AuthenticationActivity_extKt;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.InternalWebViewActivity;
import com.evdarix.standalone.app.giepresse.MainActivity;
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper;
import com.evdarix.standalone.app.giepresse.app.DownloadInterceptor;
import com.evdarix.standalone.app.giepresse.app.EpresseFragmentAggregate;
import com.evdarix.standalone.app.giepresse.app.TokenKind;
import com.evdarix.standalone.app.giepresse.app.UserSettingsKt;
import com.evdarix.standalone.app.giepresse.bo.WebViewsConfiguration;
import com.evdarix.standalone.app.giepresse.db.AccessToken;
import com.evdarix.standalone.app.giepresse.db.User;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.db.UserType;
import com.evdarix.standalone.app.giepresse.ws.EpresseServices;
import com.evdarix.standalone.app.giepresse.ws.TokenProvider;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import fr.epresse.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * An abstract parent for several WebView screens.
 */
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.webview_fragment, homeAsBack = true)
public abstract class AbstractWebViewFragment
    extends SimpleEpresseFragment
    implements DownloadInterceptor.DownloadAwareScreen
{

  /**
   * Holds a purchase requested while signed out, until the sign-in broadcast completes it; the
   * fragment's broadcast listener reads and resets both fields.
   */
  public static class WebViewOfferHandler
  {

    public EneideTitleFragment.PurchaseFlowState flowState = EneideTitleFragment.PurchaseFlowState.NONE;
    public String offerURL = null;

    /**
     * Loads the SAS-ed offer URL in the webview when the user is signed in; otherwise remembers the offer and opens
     * the sign-in screen.
     *
     * @param context    the current activity
     * @param offerURL   the selected offer URL
     * @param offersView the offers webview
     * @throws Values.CacheException
     */
    public void handleOfferURL(final Activity context, final String offerURL, final WebView offersView) throws Values.CacheException
    {
      // We check if the user is already signed in
      final User user = KoinJavaComponent.<UserDatabase>get(UserDatabase.class).getUser();
      // Only a stored user with valid identifiers gets the offer at once; anyone else goes through
      // sign-in first.
      if (user != null && user.hasValidIdentifiers())
      {
        final WebViewsConfiguration webViewsConfiguration = WebViewsConfiguration.create();
        // Posted to the view because, when reached from notifyNative, this runs on the WebView's
        // Javascript bridge thread rather than the UI thread; the Uri.parse/String.valueOf round
        // trip passes the string through unchanged.
        offersView.post(() -> offersView.loadUrl(String.valueOf(Uri.parse(getSASUri(webViewsConfiguration.sasUri, user.getEpresseId(), offerURL)))));
      }
      else
      {
        // Both fields must be set, because the listener acts only when flowState is not NONE and
        // offerURL is non-null.
        flowState = EneideTitleFragment.PurchaseFlowState.LAUNCH_OFFER;
        this.offerURL = offerURL;
        context.startActivity(new Intent(context, AuthenticationActivity.class)
            .putExtra("isModalSignin", true));
      }
    }
  }

  /**
   * Overload that reads the SAS base from a freshly created WebViewsConfiguration.
   */
  public static String getSASUri(String userID, String offerURL)
  {
    return getSASUri(WebViewsConfiguration.create().sasUri, userID, offerURL);
  }

  /**
   * Builds the signed SAS URI giving the user identified by {@code userID} access to {@code targetURI}.
   *
   * @return the SAS-ed URI
   */
  public static String getSASUri(String sasURI, String userID, String targetURI)
  {
    // The parameters are appended straight after sasURI, so the base must already end with '?' or
    // '&'; for user 42 the result reads base + "user_id=42&url=<encoded
    // target>&ts=<millis>&secret=<signature>".
    final StringBuilder url = new StringBuilder(sasURI);
    url.append("user_id=").append(userID);
    url.append("&url=");
    // We hack the offer URI to be set on the new android 2017 product
    if (targetURI.contains("android2016") && targetURI.contains("preprod.newsstand.example"))
    {
      targetURI = targetURI.replace("android2016", "android-2017");
    }
    try
    {
      // Encoding keeps any '&' or '=' inside the target from splitting the outer query string.
      url.append(URLEncoder.encode(targetURI, "UTF-8"));
    }
    catch (UnsupportedEncodingException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Failed to encode url", exception);
      }
      // UTF-8 must be supported by every Java platform, so this raw fallback is not expected to
      // run.
      url.append(targetURI);
    }
    // The same timestamp goes into the ts parameter and into the signed text, so the two stay
    // consistent.
    final long timestamp = System.currentTimeMillis();
    url.append("&ts=").append(timestamp);
    url.append("&secret=");
    try
    {
      // The HMAC-SHA1 input joins userID, the unencoded target and the timestamp, with no
      // separators; if signing throws, the URL is returned ending with an empty secret parameter.
      url.append(EpresseServices.hmacSha1(userID + targetURI + timestamp, "<SAS_HMAC_SECRET>"));
    }
    catch (Exception e)
    {

    }
    return url.toString();
  }

  public final ObjectMapper objectMapper = new ObjectMapper();
  public Toolbar toolbar;
  public WebView webView;

  public WebViewOfferHandler webViewOfferHandler = new WebViewOfferHandler();
  /**
   * Set by the start_purchase action and applied in onPageFinished, so the toolbar hides once the
   * next page has finished loading.
   */
  public boolean hideToolbar = false;
  public View loadingErrorAndRetry;
  /**
   * Read from the fragment arguments, then copied into TokenKind.FinalIdentification during
   * sign-in.
   */
  public boolean isModalSignin = false;
  public View loading;
  public View webviewContainer;
  public String uri;

  /**
   * <code>true</code> until a page has finished loading; while it is, a delayed check reports a time out
   */
  public boolean timeout = true;

  /**
   * Raised by onSignedInAction; the first profile page to finish loading clears the back history
   * and lowers the flag again.
   */
  public boolean historyShouldBeCleaned = false;

  /**
   * The URLs opened in the internal browser, whose loading in this webview is cancelled
   */
  public List<String> urlsToOpenInInnerBrowser = new ArrayList<>();

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // register our receiver
    return new AppPublics.BroadcastListener()
    {

      @Override
      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        // This category is System.identityHashCode of the fragment, which is also the value
        // Fragment.hashCode() returns, so it matches the category on the "back" broadcasts sent
        // from notifyNative.
        intentFilter.addCategory(String.valueOf(System.identityHashCode(AbstractWebViewFragment.this)));
        // we listen to the creation of user ids / changing of user ids
        EpresseApplication.getTokenKeeper().appendTo(intentFilter, TokenKind.UserIdentifiers);
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
        // Intents for other token kinds are ignored.
        if (EpresseApplication.getTokenKeeper().belongsTo(intent, TokenKind.UserIdentifiers))
        {
          if (log.isDebugEnabled())
          {
            log.debug("Received an intent due to user identifiers change !");
          }

          // Completes an offer parked by handleOfferURL. Unlike the signed-in path, the SAS URL
          // opens through an external ACTION_VIEW intent instead of the webview; if no user is
          // stored, the user id is empty.
          if (webViewOfferHandler.flowState != EneideTitleFragment.PurchaseFlowState.NONE && webViewOfferHandler.offerURL != null)
          {
            final WebViewsConfiguration webViewsConfiguration = WebViewsConfiguration.create();
            final User user = KoinJavaComponent.<UserDatabase>get(UserDatabase.class).getUser();
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getSASUri(webViewsConfiguration.sasUri,
                    (user != null ? user.getEpresseId() : ""),
                    webViewOfferHandler.offerURL))));

            // Cleared so that a later identifier change does not reopen the same offer.
            webViewOfferHandler.flowState = EneideTitleFragment.PurchaseFlowState.NONE;
            webViewOfferHandler.offerURL = null;
          }
        }
      }
    };
  }

  @Override
  public boolean surviveOnConfigurationChanged()
  {
    return true;
  }

  @Override
  public boolean listenConnectivity()
  {
    return false;
  }


  @Override
  public void onRetrieveBusinessObjectsCustom() throws LifeCycle.BusinessObjectUnavailableException
  {
    // Missing arguments count as a non-modal sign-in.
    isModalSignin = getArguments() != null && getArguments().getBoolean("isModalSignin", false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View superView = super.onCreateView(inflater, container, savedInstanceState);

    webView = (WebView) superView.findViewById(R.id.webView);
    toolbar = (Toolbar) superView.findViewById(R.id.toolbar);
    loading = superView.findViewById(R.id.loading);
    webviewContainer = superView.findViewById(R.id.webviewContainer);
    loadingErrorAndRetry = superView.findViewById(R.id.loadingErrorAndRetry);

    // Javascript must be on for the page to reach notifyNative. With LOAD_NO_CACHE and
    // clearCache(true), each load goes to the network even though the app cache is turned on.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    webView.getSettings().setAllowFileAccessFromFileURLs(false);
    webView.getSettings().setAppCachePath(getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.clearCache(true);
    CookieManager.setAcceptFileSchemeCookies(true);

    // Restores the back/forward list that onSaveInstanceState wrote into this bundle.
    if (savedInstanceState != null && !savedInstanceState.isEmpty())
    {
      webView.restoreState(savedInstanceState);
    }

    return superView;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Subclass analytics hook, paired with tagEndActivity in onPause.
    tagStartActivity();
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();

    webView.setWebViewClient(new WebViewClient()
    {

      // Cleared at each page start and set by onReceivedError; onPageFinished uses it to choose
      // between showing the page and leaving the error view up.
      public boolean isInError = false;

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // We call back with the url loading
        final boolean shouldOverrideUrlLoading = super.shouldOverrideUrlLoading(view, url);

        // A deep link is handled natively only while the activity is alive; otherwise it falls
        // through to the checks below.
        if (DeepLinkHelper.canHandleDeepLink(url))
        {
          final Activity activity = getActivity();
          if (activity != null && !activity.isFinishing())
          {
            // Inside MainActivity, a local broadcast switches to the kiosk root tab and passes the
            // link along for redirection; other activities hand the link to DeepLinkHelper.
            // Returning true stops the WebView from loading it.
            if (activity instanceof MainActivity)
            {
              final Intent intent = new Intent("goToRootFragmentAction").putExtra("rootIDExtra",
                  MainActivity.EpresseBottomNavigationHelper.kiosk.navigationId).putExtra("redirectionBundle", Uri.parse(url));
              LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
            else
            {
              DeepLinkHelper.handleDeepLink(getActivity(), Uri.parse(url));
            }
            return true;
          }
        }

        // Blocks one navigation to a URL already opened by load_url, then forgets it. If "x" was
        // sent, the first navigation to "x" is cancelled and a second one loads normally.
        if (urlsToOpenInInnerBrowser.contains(url))
        {
          urlsToOpenInInnerBrowser.remove(url);
          return true;
        }

        return shouldOverrideUrlLoading;
      }

      @Override
      public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
      {
        super.onPageStarted(view, url, favicon);
        isInError = false;
        if (log.isDebugEnabled())
        {
          log.debug("Webview - The webview start loading the page with url '" + url + "'");
        }
        // INVISIBLE rather than GONE keeps the webview's layout space while the spinner shows.
        loading.setVisibility(View.VISIBLE);
        loadingErrorAndRetry.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);

        // The timeout field is only ever lowered, in onPageFinished, so only loads that start
        // before the first page finishes can reach onTimeOut, six seconds after they start.
        getHandler().postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            if (timeout)
            {
              if (log.isDebugEnabled())
              {
                log.debug("Webview - A time out happened while try to load '" + url + "'");
              }
              onTimeOut(view, url);
            }
          }
        }, 6000);
      }

      @Override
      public void onPageFinished(WebView view, String url)
      {
        super.onPageFinished(view, url);
        if (log.isDebugEnabled())
        {
          log.debug("Webview - The webview has finish to loading the page with url '" + url + "'");
        }
        // The page loaded, so no time out is to be reported
        timeout = false;

        // The page is shown only when no error was reported and the activity is still alive;
        // flushing writes cookies set by the page, such as sign-in cookies, to storage.
        if (!isInError && getActivity() != null && !getActivity().isFinishing())
        {
          webView.setVisibility(View.VISIBLE);
          loading.setVisibility(View.INVISIBLE);
          loadingErrorAndRetry.setVisibility(View.INVISIBLE);
          CookieManager.getInstance().flush();
        }
        else
        {
          // Only the loading indicator is hidden
          loading.setVisibility(View.INVISIBLE);
        }

        // Clears the back history once the profile page loads after a sign-in.
        if (historyShouldBeCleaned && url.contains("newsstand.example/webviews/mon-profil"))
        {
          webView.clearHistory();
          historyShouldBeCleaned = false;
        }

        if (AbstractWebViewFragment.this.hideToolbar)
        {
          toolbar.setVisibility(View.GONE);
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
        isInError = true;
        if (log.isDebugEnabled())
        {
          log.debug("The webview  with url '" + failingUrl + "' is on error with descrition '" + description + "'");
        }
        // Shows the shared error view; its retry action reloads the webview.
        doOnPageLoadError(description);
        super.onReceivedError(view, errorCode, description, failingUrl);
      }
    });
    // Exposes the @JavascriptInterface methods of this fragment, such as notifyNative, to page
    // scripts. It is registered before loadDefinedUri so the first page loaded already sees it.
    webView.addJavascriptInterface(this, "EpresseAndroid");
    // The suffix starts with '&', so the subclass must join it to a URL that already has a query
    // string.
    loadDefinedUri("&vendor_id_android=" + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
  }

  @Override
  public void onPause()
  {
    // The finally block makes sure super.onPause runs even if tagging or flushing throws.
    try
    {
      tagEndActivity();
      CookieManager.getInstance().flush();
    }
    finally
    {
      super.onPause();
    }
  }

  @Override
  public void onDestroy()
  {
    try
    {
      // We ensure not to keep obsolete references
      if (webView != null)
      {
        // Removes the bridge so the page can no longer call back into this fragment.
        webView.removeJavascriptInterface("EpresseAndroid");
      }
    }
    finally
    {
      super.onDestroy();
    }
  }

  /**
   * Stores the signed-in user and notifies the rest of the application about it.
   *
   * @param user the signed-in user
   * @throws Values.CacheException
   */
  public void onSignedInAction(final User user) throws Values.CacheException
  {
    final FragmentActivity activity = getActivity();
    if (activity == null)
    {
      // We ensure the screen is still attached to an activity
      return;
    }

    // Hides the keyboard the sign-in form may have left open.
    hideKeyboard(activity);

    // A missing reminder token is only reported; sign-in still goes ahead.
    if (user != null && (user.getReminderToken() == null || user.getReminderToken().isEmpty()))
    {
      ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true,
          new Exception("The login process gave us a null or empty reminder token !"));
    }

    if (log.isDebugEnabled())
    {
      log.debug("User signed in with modal=" + isModalSignin);
    }

    final UserDatabase database = KoinJavaComponent.get(UserDatabase.class);
    // The user is stored before the broadcast below, because the listener reads the user back from
    // the database to build the SAS URL.
    database.setUser(user);

    // We forwards the fact the user has signed in
    UserSettingsKt.acceptEULA(activity);
    AuthenticationActivity_extKt.displayUserInfoInLog();
    EpresseApplication.getTokenKeeper().broadcast(TokenKind.UserIdentifiers);
    // The static flag is set before FinalIdentification is broadcast, so receivers see the value
    // for this sign-in.
    TokenKind.FinalIdentification.isModalSignin = isModalSignin;
    if (user.getFinale())
    {
      EpresseApplication.getTokenKeeper().broadcast(TokenKind.FinalIdentification);
    }

    // Pushes the id and identified status of the user as analytics user properties.
    Bundle bundle = new Bundle();
    bundle.putString(EpresseApplication.FirebaseUserAttributesName.epresseId.name(), user.getEpresseId());
    bundle.putBoolean(EpresseApplication.FirebaseUserAttributesName.identifie.name(), user.hasValidIdentifiers());
    EpresseApplication.getEpresseAnalyticsSender().logUserProperties(activity, bundle);

    // Flag history to be cleaned (if on mon-profil page)
    historyShouldBeCleaned = true;

    // User is logged in. Save his identifier
    EpresseApplication.getBatchAnalyticsSender().setUserIdentifier(user.getEpresseId());
    EpresseApplication.getEpresseAnalyticsSender().setUserIdentifier(user.getEpresseId());

    EpresseApplication.getEpresseAnalyticsSender().logEvent(activity, EpresseApplication.AzMEEventName.connexion_succes.name(), null);

    // Subclass hook, told whether the sign-in was final.
    doActionAfterSignIn(user.getFinale());
  }

  public void hideKeyboard(final Context context)
  {
    if (context != null)
    {
      final InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (inputManager != null)
      {
        // Uses the webview's window token; HIDE_IMPLICIT_ONLY leaves the keyboard up if it was
        // opened explicitly.
        inputManager.hideSoftInputFromWindow(webView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
      }
    }
  }

  /**
   * Called by the page's Javascript to notify the application of an action.
   */
  @JavascriptInterface
  public void notifyNative(final String action, final String jsonContent)
  {
    // Runs on the WebView's Javascript bridge thread; an action that matches no branch does
    // nothing.
    if (log.isDebugEnabled())
    {
      log.debug("The application is notified by the WebView with action '" + action + "'");
    }
    try
    {
      if ("signed_in".equals(action))
      {
        final JSONObject json = new JSONObject(jsonContent);
        // optString gives "" and optBoolean gives false for missing keys, so an incomplete payload
        // still builds a User.
        final String epresseId = json.optString("epresse_id");
        final String reminderToken = json.optString("reminder_token");
        final String extToken = json.optString("ext_token");
        final Boolean isFinale = json.optBoolean("finale");

        // The access token is stored before the user is saved and the sign-in is broadcast.
        KoinJavaComponent.<TokenProvider>get(TokenProvider.class).setEpresseToken(AccessToken.createEpresseToken(extToken));

        // We save the information about the fact the user has signed in successfully
        final User user = new User(epresseId, isFinale, reminderToken, UserType.UNKNOWN);
        onSignedInAction(user);
      }
      else if ("cancel".equals(action))
      {
        final JSONObject json = new JSONObject(jsonContent);
        final boolean neverAsk = json.optBoolean("neverAsk", false);
        doOnUserRefuseOffer(json, neverAsk);
      }
      else if ("valid_coupon".equals(action))
      {
        final JSONObject json = new JSONObject(jsonContent);
        final String coupon = json.optString("coupon");
        final Bundle params = new Bundle();
        params.putString("name", coupon);
        EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.consommation_coupons.name(), params);
        EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.utilisation_coupon.name(), coupon, null);
      }
      else if ("load_url".equals(action))
      {
        final JSONObject json = new JSONObject(jsonContent);
        final String pageUrl = json.optString("url");
        // Blank URLs are ignored. Recording the URL before launching the internal browser lets
        // shouldOverrideUrlLoading cancel the webview's own navigation to it.
        if (!pageUrl.trim().isEmpty())
        {
          urlsToOpenInInnerBrowser.add(pageUrl);
          final Activity activity = getActivity();
          if (activity != null && !activity.isFinishing())
          {
            activity.startActivity(new Intent(activity, InternalWebViewActivity.class).putExtra("pageUrl", pageUrl));
          }
        }
      }
      else if ("disconnect".equals(action))
      {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing())
        {
          // Logout asks for confirmation first; the activity is checked again inside the button
          // callback because it may finish while the dialog is open.
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setMessage(R.string.menu_logout_confirmation_message)
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  final Activity activity = getActivity();
                  if (activity != null && !activity.isFinishing())
                  {
                    ((EpresseFragmentAggregate) getAggregate()).getEpresseAnalyticsSender().logEvent(activity, EpresseApplication.AzMEEventName.clic_se_deconnecter.name(), null);
                    AuthenticationActivity_extKt.disconnectUser(activity, KoinJavaComponent.get(UserDatabase.class), KoinJavaComponent.get(TokenProvider.class));
                  }
                  dialog.dismiss();
                }
              })
              .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  dialog.dismiss();
                }
              });
          builder.show();
        }
      }
      else if ("start_purchase".equals(action))
      {

        final JSONObject json = new JSONObject(jsonContent);
        final String offerUrl = json.optString("url");

        final Activity activity = getActivity();

        if (activity != null && !activity.isFinishing())
        {
          // Tags the purchase, then either loads the offer or starts sign-in; the toolbar hides
          // after the next page finishes.
          tagOfferPurchaseEvent(activity, json.optString("offre"));
          webViewOfferHandler.handleOfferURL(activity, offerUrl, webView);
          hideToolbar = true;
        }
      }
      else if ("back".equals(action))
      {
        // The category is this fragment's hash code, so only a receiver filtering on that category
        // picks up this "jsBackAction" broadcast.
        LocalBroadcastManager.getInstance(getActivity())
            .sendBroadcast(new Intent("jsBackAction")
                .putExtra("jsBackActionName", action)
                .addCategory(String.valueOf(hashCode()))
            );

      }
      else if ("connection-cancel".equals(action))
      {
        // Send the back
        EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.connexion_quitter.name(), null);
        // Same back broadcast as above, logged first as a sign-in exit.
        LocalBroadcastManager.getInstance(getActivity())
            .sendBroadcast(new Intent("jsBackAction")
                .putExtra("jsBackActionName", action)
                .addCategory(String.valueOf(hashCode()))
            );
      }
    }
    catch (Values.CacheException exception)
    {
      // Reached when saving the user in onSignedInAction or reading it in handleOfferURL fails;
      // other runtime exceptions are not caught here.
      if (log.isWarnEnabled())
      {
        log.warn("Unable to save the user identifiers!", exception);
      }
    }
    catch (JSONException exception)
    {
      if (log.isWarnEnabled())
      {
        // Reached when jsonContent is not a valid JSON object.
        log.warn("Unable to parse the json!", exception);
      }
    }
  }

  public static void tagOfferPurchaseEvent(final Context context, final String offre)
  {
    // A null or empty offer logs nothing. "penelope" is tagged as premium_offre_achat and any
    // other value as premium_credit_achat, with the offer as nomBouquet, sent to both analytics
    // senders.
    if (!TextUtils.isEmpty(offre))
    {

      Bundle bundle = new Bundle();

      final String eventName;
      if ("penelope".equals(offre))
      {
        eventName = EpresseApplication.AzMEEventName.premium_offre_achat.name();
      }
      else
      {
        eventName = EpresseApplication.AzMEEventName.premium_credit_achat.name();
      }
      bundle.putString("nomBouquet", offre);
      EpresseApplication.getEpresseAnalyticsSender().logEvent(context, eventName, bundle);
      EpresseApplication.getBatchAnalyticsSender().logEvent(eventName, bundle);
    }
  }


  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (webView != null)
    {
      // Saved into the same bundle that onCreateView restores from.
      webView.saveState(outState);
    }
  }

  public void doOnPageLoadError(String description)
  {
    // The description is wrapped in an UnknownHostException so the shared error aggregate can show
    // it; its retry action reloads the page.
    UnknownHostException exception = new UnknownHostException(description);
    // The activity may be null
    getAggregate().getLoadingErrorAndRetryAggregate().showException(getActivity(), AbstractWebViewFragment.this, exception, new Runnable()
    {
      @Override
      public void run()
      {
        webView.reload();
      }
    });
  }

  /**
   * Do an action which can be overrided by sub classes, just after sign in
   */
  public void doActionAfterSignIn(boolean isFinal)
  {
    // Only a final sign-in acts. In MainActivity it opens the kiosk deep link; elsewhere it starts
    // MainActivity, passing on the isFromPush flag, and finishes the current activity.
    if (isFinal)
    {
      final Activity activity = getActivity();
      if (activity != null && !activity.isFinishing())
      {
        if (activity instanceof MainActivity)
        {
          startActivity(new Intent().setData(Uri.parse("epresse://kiosk?isIllimited=true")));
        }
        else
        {
          startActivity(new Intent(activity, MainActivity.class).putExtra("isFromPush", getActivity().getIntent().getBooleanExtra("isFromPush", false)));
          activity.finish();
        }

      }
    }
  }

  /**
   * Receives the vendor-id query suffix and must load this screen's URL into the webview.
   */
  public abstract void loadDefinedUri(final String vendorId);

  public abstract void tagStartActivity();

  public abstract void tagEndActivity();

  /**
   * Called by the delayed check in onPageStarted when a load is still unfinished after six
   * seconds.
   */
  public abstract void onTimeOut(WebView view, String url);

  /**
   * Called by the "cancel" action with the payload and its neverAsk flag, false when that key is
   * absent.
   */
  public abstract void doOnUserRefuseOffer(JSONObject json, boolean neverAskAgain);
}

/*
 * Hosts a WebView that shows the Articly pages and lets their script drive the app through the
 * "ePresseAndroid" bridge, whose doAction method parses a JSON payload and dispatches it by action
 * name to handlers that open articles, titles or purchase screens. onCreateView configures the
 * WebView. onFulfillDisplayObjects then builds an ArticlyWebViewClient subclass wired to the
 * loading and error views and loads the start URL, so it needs the views that onCreateView found.
 * The client tracks each page load with error and 15-second timeout flags and reports through
 * callbacks that end in doOnPageLoadError and its retry button. When a handler needs a logged-in
 * user, the action and its JSON are kept in two fields and replayed by the broadcast listener once
 * the user identifiers change.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.evdarix.standalone.app.giepresse.AuthenticationActivity;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.HomeArticlyActivity;
import com.evdarix.standalone.app.giepresse.MainActivity;
import com.evdarix.standalone.app.giepresse.PreReaderActivity;
import com.evdarix.standalone.app.giepresse.TitleActivity;
import com.evdarix.standalone.app.giepresse.app.EpresseConnectivityListener;
import com.evdarix.standalone.app.giepresse.app.TokenKind;
import com.evdarix.standalone.app.giepresse.bo.DownloadInformation;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.service.DownloadService_extKt;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import fr.epresse.android.R;

import io.realm.Realm;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

@ActivityAnnotations.FragmentAnnotation(
    layoutIdentifier = R.layout.articly_fragment,
    homeAsBack = true)
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
public abstract class AbstractArticlyFragment extends SimpleEpresseFragment
{

  /**
   * Static so that the static nested client can log through the same logger as the fragment.
   */
  public static final Logger log = LoggerFactory.getInstance("ArticlyWebview");

  /**
   * Taken from Koin when the fragment is built; every load, retry and some bridge actions check it
   * before touching the network.
   */
  public final EpresseConnectivityListener connectivityListener = KoinJavaComponent.get(
      EpresseConnectivityListener.class);

  /**
   * Set in onCreateView and null before it; the lifecycle methods below check it before use.
   */
  public WebView webView;

  public View loading;

  public View loadingErrorAndRetry;

  /**
   * Only ever set to "openArticle" or "openTitleArticly", together with jsonObjectToUseAfterLogin,
   * when a handler finds no logged-in user; the broadcast listener replays the pair and clears
   * both.
   */
  public String actionToRelaunchAfterLogin;

  public JSONObject jsonObjectToUseAfterLogin;

  /**
   * Start URL from the last load; the retry action falls back to it when the WebView has no
   * current URL.
   */
  public String urlToOpen;

  /**
   * Set when the user is sent to buy an issue; onResume reads it once to decide whether the page
   * must be refreshed.
   */
  public boolean redirectedUserToPurchaseFlow = false;

  /**
   * Marks int parameters that carry a load error kind: the callers use 0 for a timeout, 1 for a
   * page error and 2 for no connectivity.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface WebClientErrorType
  {

  }

  /**
   * Listens for user-identifier changes so that a login can refresh the page or replay the action
   * that was waiting on it.
   */
  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {
      @Override
      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        // The category comes from this instance's identity hash, so an intent that carries it
        // matches only this fragment's filter.
        intentFilter.addCategory(String.valueOf(System.identityHashCode(AbstractArticlyFragment.this)));
        // The token keeper adds what the filter needs to receive user-identifier change intents,
        // which belongsTo then recognises in onReceive.
        EpresseApplication.getTokenKeeper()
                          .appendTo(intentFilter, TokenKind.UserIdentifiers);
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
        if (EpresseApplication.getTokenKeeper()
                              .belongsTo(intent, TokenKind.UserIdentifiers) == true)
        {
          // we received an intent to indicate that the user identifiers changed
          if (AbstractArticlyFragment.log.isDebugEnabled())
          {
            AbstractArticlyFragment.log.debug("Articly - Received an intent due to user identifiers change !");
          }

          // A detail fragment reloads its current page so that it reflects the new login. Other
          // subclasses replay the pending action instead.
          if (AbstractArticlyFragment.this instanceof DetailArticlyFragment)
          {
            // we reload the current url
            if (webView != null)
            {
              AbstractArticlyFragment_extKt.loadURL(AbstractArticlyFragment.this, webView.getUrl());
            }
          }
          else if (actionToRelaunchAfterLogin != null && jsonObjectToUseAfterLogin != null)
          {
            final FragmentActivity activity = getActivity();
            if (activity != null && activity.isFinishing() == false)
            {
              if ("openArticle".equals(actionToRelaunchAfterLogin) == true)
              {
                handleOpenArticleAction(activity, jsonObjectToUseAfterLogin);
              }
              else if ("openTitleArticly".equals(actionToRelaunchAfterLogin) == true)
              {
                handleOpenArticlyTitleAction(activity, jsonObjectToUseAfterLogin);
              }
            }
            // we discard the previous action
            actionToRelaunchAfterLogin = null;
            jsonObjectToUseAfterLogin = null;
          }
        }
      }
    };
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The superclass inflates the layout given in the FragmentAnnotation; the views below are
    // looked up in it.
    final View view = super.onCreateView(inflater, container, savedInstanceState);

    webView = view.findViewById(R.id.articlyWebView);
    loading = view.findViewById(R.id.loading);
    loadingErrorAndRetry = view.findViewById(R.id.loadingErrorAndRetry);

    // Both overlays start visible and stay until the client's hideLoadingAndError runs after the
    // first successful page.
    loadingErrorAndRetry.setVisibility(View.VISIBLE);

    loading.setVisibility(View.VISIBLE);

    webView.getSettings()
           .setJavaScriptEnabled(true);
    //noinspection deprecation
    webView.getSettings()
           .setAllowUniversalAccessFromFileURLs(false);
    webView.getSettings()
           .setAllowFileAccessFromFileURLs(false);

    final Activity activity = getActivity();
    if (activity != null)
    {
      // The app cache lives under the application's cache directory when an activity is attached;
      // without one the path is left unset.
      webView.getSettings()
             .setAppCachePath(activity.getApplicationContext()
                                      .getCacheDir()
                                      .getAbsolutePath());
    }

    webView.getSettings()
           .setAllowFileAccess(true);
    webView.getSettings()
           .setAppCacheEnabled(true);
    // With LOAD_NO_CACHE and the cache cleared just below, each page is fetched from the network
    // even though the app cache is enabled.
    webView.getSettings()
           .setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.clearCache(true);

    // Exposes this fragment to page script under the name "ePresseAndroid". On current platforms
    // only methods annotated with JavascriptInterface, here doAction, are callable; onDestroyView
    // removes the bridge.
    webView.addJavascriptInterface(this, "ePresseAndroid");
    webView.getSettings()
           .setDomStorageEnabled(true);

    webView.getSettings()
           .setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    // Static setting on CookieManager that lets pages loaded from file URLs keep cookies.
    CookieManager.setAcceptFileSchemeCookies(true);

    // An empty bundle holds nothing that onSaveInstanceState wrote, so only a non-empty one is
    // handed to restoreState.
    if (savedInstanceState != null && savedInstanceState.isEmpty() == false)
    {
      // we restore the previously rendered webview
      webView.restoreState(savedInstanceState);
    }

    return view;
  }

  /**
   * Uses the "urlToOpen" argument when present. With no arguments, or no such key, the
   * articly_home_url string resource is returned.
   */
  public String getUrlToOpen()
  {
    Bundle arguments = getArguments();
    String defaultUrl = getString(R.string.articly_home_url);
    if (arguments != null)
    {
      return arguments.getString("urlToOpen", defaultUrl);
    }
    else
    {
      return defaultUrl;
    }
  }

  /**
   * Reloads the start page. When offline it shows error kind 2 and hides the spinner itself,
   * because no page load will run that would hide it.
   */
  public void resetToStartPage()
  {
    urlToOpen = getUrlToOpen();
    if (connectivityListener.hasConnectivity() == true)
    {
      AbstractArticlyFragment_extKt.loadURL(this, urlToOpen);
    }
    else
    {
      doOnPageLoadError(2, "No Internet connection !");
      loading.setVisibility(View.GONE);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Cookie sync runs only while the fragment is resumed; onPause stops it.
    CookieSyncManager.getInstance()
                     .startSync();

    if (redirectedUserToPurchaseFlow == true)
    {
      // After a purchase, the page is reloaded only when the RefreshPanoramaWebView token is
      // present. The token is then discarded so that the reload happens once.
      if (webView != null && EpresseApplication.getTokenKeeper()
                                               .hasToken(TokenKind.RefreshPanoramaWebView) == true)
      {
        if (articlyWebViewClient != null)
        {
          // Makes the next finished load clear the history, so that Back does not return to the
          // pages shown before the purchase.
          articlyWebViewClient.historyShouldBeCleaned = true;
        }
        AbstractArticlyFragment_extKt.loadURL(this, webView.getUrl());
        EpresseApplication.getTokenKeeper()
                          .discardToken(TokenKind.RefreshPanoramaWebView);
      }
      // Reset whether or not a reload happened, so a later resume does not check again.
      redirectedUserToPurchaseFlow = false;
    }

  }

  /**
   * Created in onFulfillDisplayObjects and null before it; onResume and onDestroy check it.
   */
  public ArticlyWebViewClient articlyWebViewClient;

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();

    // The anonymous subclass binds the client's abstract callbacks to this fragment's views and to
    // doOnPageLoadError.
    articlyWebViewClient = new ArticlyWebViewClient(webView)
    {

      @Override
      public void callOnPageLoadError(int webClientErrorType, String description)
      {
        loading.setVisibility(View.GONE);
        doOnPageLoadError(webClientErrorType, description);
      }

      @Override
      public void showLoading()
      {
        loading.setVisibility(View.VISIBLE);
        loadingErrorAndRetry.setVisibility(View.VISIBLE);
      }

      @Override
      public void hideLoadingAndError()
      {
        loading.setVisibility(View.GONE);
        loadingErrorAndRetry.setVisibility(View.GONE);
      }

      @Override
      public boolean willHandleSearchResult(String url)
      {
        final boolean handleSearch = url.startsWith(getString(R.string.articly_search_url));
        if (handleSearch)
        {
          handleOpenArticleActionFromSearch(url);
        }
        return handleSearch;
      }
    };
    webView.setWebViewClient(articlyWebViewClient);

    urlToOpen = getUrlToOpen();

    // Same start sequence as resetToStartPage: load when online, otherwise show error kind 2 and
    // hide the spinner.
    if (connectivityListener.hasConnectivity() == true)
    {
      AbstractArticlyFragment_extKt.loadURL(this, urlToOpen);
    }
    else
    {
      doOnPageLoadError(2, "No Internet connection !");
      loading.setVisibility(View.GONE);
    }
  }

  @Override
  public void onRetrieveBusinessObjectsCustom() throws LifeCycle.BusinessObjectUnavailableException
  {

  }

  @Override
  public void onRetrieveBusinessObjectsDone()
  {

  }

  @Override
  public boolean listenConnectivity()
  {
    return false;
  }

  @Override
  public boolean surviveOnConfigurationChanged()
  {
    return true;
  }

  /**
   * The finally block calls super.onPause even if stopping the cookie sync throws.
   */
  @Override
  public void onPause()
  {
    try
    {
      CookieSyncManager.getInstance()
                       .stopSync();
    }
    finally
    {
      super.onPause();
    }
  }

  /**
   * The pending timeout runnable is removed before the WebView is destroyed so that it cannot run
   * against a destroyed view. The client's destroy also drops its WebView reference, which the
   * runnable checks.
   */
  @Override
  public void onDestroy()
  {
    try
    {
      if (webView != null)
      {
        if (articlyWebViewClient != null)
        {
          webView.removeCallbacks(articlyWebViewClient.timeOutRunnable);
          articlyWebViewClient.destroy();
        }
        webView.destroy();
      }
    }
    finally
    {
      super.onDestroy();
    }
  }

  @Override
  public void onDestroyView()
  {
    try
    {
      if (webView != null)
      {
        webView.removeJavascriptInterface("ePresseAndroid");
      }
    }
    finally
    {
      super.onDestroyView();
    }
  }

  @Override
  public boolean onBackPressed()
  {
    Bundle args = getArguments();
    boolean shouldNotGoBack = args != null
                              ? args.getBoolean("isFromKiosk", false)
                              : false;

    return shouldNotGoBack == false
           ? AbstractArticlyFragment_extKt.goBackFromCurrentUrl(webView) || super.onBackPressed()
           : super.onBackPressed();
  }

  /**
   * Called from page script as doAction(action, json). JavascriptInterface methods run on a
   * WebView thread, not the main thread. Calls are ignored when no activity is attached or it is
   * finishing, and malformed JSON is logged and dropped.
   */
  @JavascriptInterface
  public void doAction(final String action, final String params) throws IOException
  {
    if (AbstractArticlyFragment.log.isDebugEnabled())
    {
      AbstractArticlyFragment.log.debug("The application is notified by the ArticlyWebView with action '" + action
                                        + "' and JSON '" + params + "'");
    }

    final FragmentActivity activity = getActivity();
    if (activity != null && activity.isFinishing() == false)
    {
      try
      {

        final JSONObject json = new JSONObject(params);
        if ("updateRight".equals(action) == true)
        {
          handleUpdateRightAction(activity, json);
        }
        else if ("openTitle".equals(action) == true)
        {
          handleOpenTitleAction(activity, json);
        }
        else if ("openTitleArticly".equals(action) == true)
        {
          handleOpenArticlyTitleAction(activity, json);
        }
        else if ("openArticle".equals(action) == true)
        {
          handleOpenArticleAction(activity, json);
        }
        else if ("updateTab".equals(action) == true)
        {
          // Reports the missing connection as error kind 2 but still records the tab analytics
          // event.
          if (connectivityListener.hasConnectivity() == false)
          {
            doOnPageLoadError(2, "No Internet connection");
          }
          handleUpdateTabAction(activity, json);
        }
        else if ("openTitleArticlyNoAction".equals(action) == true || "loadMoreArticle".equals(action) == true
                 || "openEdition".equals(action) == true || "lostConnexion".equals(action) == true)
        {
          if (log.isDebugEnabled())
          {
            log.debug("Received an action=" + action);
          }
          if (connectivityListener.hasConnectivity() == false)
          {
            doOnPageLoadError(2, "No Internet connection");
          }
        }
        else if (AbstractArticlyFragment.log.isWarnEnabled())
        {
          AbstractArticlyFragment.log.warn("Unable to process action with name='" + action + "' and json='" + params
                                           + "'");
        }
      }
      catch (JSONException exception)
      {
        if (AbstractArticlyFragment.log.isWarnEnabled())
        {
          AbstractArticlyFragment.log.warn("Unable to parse the json sent by Panorama !", exception);
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Pairs with the restoreState in onCreateView: the WebView writes its state into the same
    // bundle.
    super.onSaveInstanceState(outState);
    if (webView != null)
    {
      // we store the last rendered webview
      webView.saveState(outState);
    }
  }

  /**
   * Shared by the fragment's anonymous subclass. Each load runs onPageStarted, then
   * onReceivedError or the timeout if something fails, then onPageFinished, which picks what to
   * show from the flags set on the way.
   */
  public static abstract class ArticlyWebViewClient extends WebViewClient
  {

    /**
     * True while a load is in flight. onPageFinished clears it, so a timeout that fires after the
     * page finished does nothing.
     */
    public boolean timeout = true;

    /**
     * Set by the fragment's onResume and consumed by the next onPageFinished, which clears the
     * history once.
     */
    public boolean historyShouldBeCleaned = false;

    /**
     * Set by onReceivedError and reset at each onPageStarted, so it always describes the current
     * load.
     */
    public boolean isInError = false;

    /**
     * Set by the timeout runnable so that onPageFinished reports kind 0 rather than success.
     */
    public boolean isATimeOutError = false;

    public WebView webView;

    /**
     * Private, so instances can only be created inside the enclosing class, as
     * onFulfillDisplayObjects does.
     */
    private ArticlyWebViewClient(WebView webView)
    {
      this.webView = webView;
    }

    public void destroy()
    {
      webView = null;
    }

    /**
     * Posted on the WebView 15000 ms after a page starts. If the load is still in flight it marks
     * a timeout and stops loading, and onPageFinished then reports "Connection timed out".
     */
    public final Runnable timeOutRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        // if we are here due to the time out and the timeout flag is still true,
        // we cancel the web view loading
        if (timeout == true)
        {
          if (AbstractArticlyFragment.log.isDebugEnabled())
          {
            final String currentUrl = webView != null ? webView.getUrl() : "Unknown";
            AbstractArticlyFragment.log.debug("ArticlyWebview - A time out happened while try to load '" + currentUrl + "'");
          }

          if (webView != null)
          {
            isATimeOutError = true;
            webView.stopLoading();
          }
        }
      }
    };

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
    {
      super.onPageStarted(view, url, favicon);
      // Clears any error from the previous load before this one begins.
      isInError = false;
      if (AbstractArticlyFragment.log.isDebugEnabled())
      {
        AbstractArticlyFragment.log.debug("ArticlyWebview - The webview start loading the page with url '" + url + "'");
      }
      showLoading();

      // Removing the old callback before posting keeps a single timeout per load. For example, a
      // redirect that starts a new page at 10 s restarts a full 15 s window rather than firing at
      // 15 s.
      timeout = true;
      isATimeOutError = false;
      if (webView != null)
      {
        // we remove any currently scheduled timeout
        webView.removeCallbacks(timeOutRunnable);
        // we schedule a new timeout
        webView.postDelayed(timeOutRunnable, 15000L);
      }
    }

    @Override
    public void onPageFinished(final WebView view, final String url)
    {
      super.onPageFinished(view, url);
      if (AbstractArticlyFragment.log.isDebugEnabled())
      {
        AbstractArticlyFragment.log.debug(
            "ArticlyWebview - The webview has finish to loading the page with url '" + url + "' error=" + isInError + " && timeout=" + isATimeOutError);
      }

      // Disarms the pending timeout. A runnable that still fires later sees the flag false and
      // does nothing.
      timeout = false;

      // Error beats timeout beats success. For example, a load that received an error reports kind
      // 1 "Page error" even if the timeout also fired. Only a clean load hides the overlays and
      // syncs cookies.
      if (isInError)
      {
        callOnPageLoadError(1, "Page error");
      }
      else if (isATimeOutError)
      {
        callOnPageLoadError(0, "Connection timed out");
      }
      else
      {
        hideLoadingAndError();
        CookieSyncManager.getInstance()
                         .sync();
      }

      // if we had a timeout triggered before successfully load the page, we mark the fact we
      // do not have any timeout flying around anymore
      isATimeOutError = false;

      // Runs after the load, so the page just loaded stays and only the earlier entries are
      // dropped.
      if (historyShouldBeCleaned && webView != null)
      {
        webView.clearHistory();
        historyShouldBeCleaned = false;
      }
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
    {
      // Sets the flag that onPageFinished checks and reports the WebView's own description
      // straight away as kind 1.
      isInError = true;
      if (AbstractArticlyFragment.log.isDebugEnabled())
      {
        AbstractArticlyFragment.log.debug("The ArticlyWebview  with url '" + failingUrl + "' is on error with description '" + description + "'");
      }
      callOnPageLoadError(1, description);
      super.onReceivedError(view, errorCode, description, failingUrl);
    }

    public abstract void showLoading();

    public abstract void hideLoadingAndError();

    public abstract void callOnPageLoadError(@WebClientErrorType int webClientErrorType, final String description);

    /**
     * Tried in order: a search URL is handled by the fragment, a link to another host goes to the
     * browser, and anything else is left to the default, which lets the WebView load it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      if (AbstractArticlyFragment.log.isDebugEnabled())
      {
        AbstractArticlyFragment.log.debug("ArticlyWebview shouldOverrideUrlLoading(" + request.getUrl() + ")");
      }
      return willHandleSearchResult(request.getUrl()
                                           .toString()) || openInBrowserIfOtherSite(view, request) || super.shouldOverrideUrlLoading(view,
                                                                                          request);
    }

    /**
     * A link from the page to another site opens in the browser, so that the page's bridge serves only the site that
     * the application loaded; a redirect, which that site chose, is followed.
     */
    public boolean openInBrowserIfOtherSite(WebView view, WebResourceRequest request)
    {
      // With no current page or no host on either side, the request is left to the WebView. For
      // example, a page on host A that links to host B goes to the browser; a link to host A stays
      // in the WebView.
      final String currentHost = view.getUrl() != null ? Uri.parse(view.getUrl()).getHost() : null;
      final String host = request.getUrl().getHost();
      if (request.isRedirect() == true || currentHost == null || host == null || host.equals(currentHost) == true)
      {
        return false;
      }
      try
      {
        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
      }
      catch (ActivityNotFoundException exception)
      {
        if (AbstractArticlyFragment.log.isWarnEnabled())
        {
          AbstractArticlyFragment.log.warn("No application can open '" + request.getUrl() + "'", exception);
        }
      }
      // Returns true even when no app could take the intent, so the WebView never loads the other
      // site itself.
      return true;
    }

    /**
     * Overload used by platforms that do not call the WebResourceRequest variant; it checks only
     * for search URLs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      return willHandleSearchResult(url) || super.shouldOverrideUrlLoading(view, url);
    }

    public abstract boolean willHandleSearchResult(String url);
  }

  /**
   * Kind 0 becomes a plain Exception and kinds 1 and 2 an UnknownHostException, which the shared
   * error aggregate shows with a retry runnable. Nothing is shown without a live activity.
   */
  public void doOnPageLoadError(@WebClientErrorType final int webClientErrorType, final String description)
  {
    final Exception exception = webClientErrorType == 0 ? new Exception(description) : new UnknownHostException(description);
    final Activity activity = getActivity();
    if (activity != null && activity.isFinishing() == false)
    {
      getAggregate().getLoadingErrorAndRetryAggregate()
                    .showException(activity,
                                   this,
                                   exception,
                                   new Runnable()
                                   {
                                     @Override
                                     public void run()
                                     {
                                       // the user has clicked on the retry button
                                       if (connectivityListener.hasConnectivity())
                                       {
                                         // On retry, a page that already has a URL is reloaded;
                                         // otherwise the start URL is loaded. When still offline
                                         // the same description is shown again as kind 2.
                                         if (webView.getUrl() != null)
                                         {
                                           webView.reload();
                                         }
                                         else
                                         {
                                           AbstractArticlyFragment_extKt.loadURL(AbstractArticlyFragment.this, urlToOpen);
                                         }
                                       }
                                       else
                                       {
                                         doOnPageLoadError(2, description);
                                       }
                                     }
                                   });
    }
  }

  /**
   * Sends the Articles_rubriques analytics event with the tab title. A missing "tabTitle" gives
   * the empty string through optString.
   */
  public final void handleUpdateTabAction(final FragmentActivity activity, JSONObject json)
  {
    final String tabTitle = json.optString("tabTitle");
    Bundle bundle = new Bundle();
    bundle.putString("theme_name", tabTitle);
    EpresseApplication.getEpresseAnalyticsSender()
                      .logEvent(activity, EpresseApplication.AzMEEventName.Articles_rubriques.name(), bundle);
  }

  /**
   * Wraps the search URL in a JSON object under "articlyURL" so it goes through the same login
   * check and analytics as an article opened by the page.
   */
  public final void handleOpenArticleActionFromSearch(final String url)
  {
    final FragmentActivity activity = getActivity();
    if (activity != null && activity.isFinishing() == false)
    {
      try
      {
        JSONObject json = new JSONObject();
        json.put("articlyURL", url);
        handleOpenArticleAction(activity, json);
      }
      catch (JSONException jsonException)
      {
        if (log.isErrorEnabled())
        {
          log.error("Unable to open article from search", jsonException);
        }
      }
    }
  }

  /**
   * Without a logged-in user, the action and its JSON are stored and the login dialog is shown;
   * the broadcast listener replays them once the identifiers change. With a login, the article
   * fields are read, with "" for any that are missing.
   */
  public final void handleOpenArticleAction(final FragmentActivity activity, JSONObject json)
  {
    if (KoinJavaComponent.<UserDatabase>get(UserDatabase.class)
                         .isUserLoggedIn() == false)
    {
      // The user wants to open an article while not being logged => we display the authentication activity
      actionToRelaunchAfterLogin = "openArticle";
      jsonObjectToUseAfterLogin = json;
      AuthenticationActivity.displayLoginDialog(activity,
                                                R.string.open_article_when_not_logged,
                                                true);
    }
    else
    {
      final String articlyUrl = json.optString("articlyURL");
      final String mediaTitle = json.optString("mediaTitle");
      final String articleTitle = json.optString("articleTitle");
      final String articleChapo = json.optString("articleChapo");
      // An empty URL only logs a warning. Otherwise one analytics event and two batch events are
      // sent before openArticleAfterLock opens the article.
      if (TextUtils.isEmpty(articlyUrl) == false)
      {
        Bundle bundle = new Bundle();
        // Event Article_clic
        bundle.putString("magazine_title", mediaTitle);
        bundle.putString("article_title", articleTitle);
        EpresseApplication.getEpresseAnalyticsSender()
                          .logEvent(activity, EpresseApplication.AzMEEventName.Articles_clic.name(), bundle);
        // Event Articles_liste
        EpresseApplication.getBatchAnalyticsSender()
                          .logEvent(EpresseApplication.BatchEventName.articles_liste_mag.name(), mediaTitle, bundle);
        EpresseApplication.getBatchAnalyticsSender()
                          .logEvent(EpresseApplication.BatchEventName.articles_liste_titre.name(), articleTitle, bundle);
        AbstractArticlyFragment_extKt.openArticleAfterLock(this, mediaTitle, articleTitle, articleChapo, articlyUrl);
      }
      else
      {
        if (log.isWarnEnabled())
        {
          log.warn("Unable to open Articly detail view because url is empty (url='" + articlyUrl + "')");
        }
      }
    }
  }

  /**
   * Uses the same login gate as handleOpenArticleAction. With a login, the Articly URL is opened
   * as a HomeArticlyFragment with its toolbar shown.
   */
  public final void handleOpenArticlyTitleAction(final FragmentActivity activity, JSONObject json)
  {
    if (KoinJavaComponent.<UserDatabase>get(UserDatabase.class)
                         .isUserLoggedIn() == false)
    {
      // The user wants to open the article's title while not being logged => we display the authentication activity
      actionToRelaunchAfterLogin = "openTitleArticly";
      jsonObjectToUseAfterLogin = json;
      AuthenticationActivity.displayLoginDialog(activity,
                                                R.string.open_article_when_not_logged,
                                                true);
    }
    else
    {
      final String articlyUrl = json.optString("articlyURL");
      if (TextUtils.isEmpty(articlyUrl) == false)
      {
        Bundle bundle = new Bundle();
        bundle.putString("urlToOpen", articlyUrl);
        bundle.putBoolean("showToolbar", true);
        // Inside MainActivity the fragment swap is requested through a local "openFragmentAction"
        // broadcast. Any other activity starts HomeArticlyActivity with the same bundle.
        if (activity instanceof MainActivity)
        {
          LocalBroadcastManager.getInstance(activity)
                               .sendBroadcast(new Intent("openFragmentAction").putExtra("fragmentClassName",
                                                                                        HomeArticlyFragment.class.getName())
                                                                              .putExtra("bundleExtra",
                                                                                        bundle));
        }
        else
        {
          Intent intent = new Intent(activity, HomeArticlyActivity.class);
          intent.putExtras(bundle);
          activity.startActivity(intent);
        }
      }
      else
      {
        if (log.isWarnEnabled())
        {
          log.warn("Unable to open Articly title view because url is empty (url='" + articlyUrl + "')");
        }
      }
    }
  }

  /**
   * Analytics hooks left to subclasses; isExtracted tells whether the issue was already fully
   * downloaded.
   */
  public abstract void sendReadTitleEvent(final FragmentActivity activity, final boolean isExtracted);

  public abstract void sendOpenTitleForPurchaseEvent(final FragmentActivity activity);

  /**
   * Does nothing when "issueId" is missing, because optInt then returns -1. With "hasRight" true,
   * the local download record decides the screen. Without it, the purchase screen opens.
   */
  public final void handleOpenTitleAction(final FragmentActivity activity, JSONObject json)
  {
    final String articlyUrl = json.optString("articlyURL");
    final boolean hasRight = json.optBoolean("hasRight", false);
    final int issueId = json.optInt("issueId", -1);
    if (issueId != -1)
    {
      if (hasRight == true)
      {
        // The record is read into local values before the Realm is closed, so nothing below
        // touches Realm data.
        Realm realm = Realm.getDefaultInstance();
        final DownloadInformation downloadInformation = DownloadService_extKt.getDownloadForIssueId(realm,
                                                                                                    issueId);
        final String documentId = downloadInformation != null ? downloadInformation.getDocIdentifier() : null;
        final boolean isDownloadExtracted = downloadInformation != null
                                            && downloadInformation.getDownloadStatus() == DownloadInformation.DownloadStatus.EXTRACTED;
        // A new download is forced only when there is no record or the last one failed. For
        // example, status ERROR gives true, while a record still downloading gives false and
        // TitleActivity is left to continue it.
        final boolean forceLaunchDownload = downloadInformation == null
                                            || downloadInformation.getDownloadStatus() == DownloadInformation.DownloadStatus.ERROR;
        realm.close();
        sendReadTitleEvent(activity, isDownloadExtracted);

        if (isDownloadExtracted == true)
        {
          // the user has already the right on the issue and has downloaded it fully !
          // so we open the title for read
          final Intent intent = PreReaderActivity.getOpenIntent(activity, documentId);
          startActivity(intent);
        }
        else
        {
          Intent intent = new Intent(activity, TitleActivity.class).putExtra("issueId", issueId);
          intent.putExtra("forceLaunchDownload", forceLaunchDownload);
          intent.putExtra("articlyURL", articlyUrl);
          // we launch the title activity in case the user has the right on the title, and he has not downloaded it yet
          startActivity(intent);
        }
      }
      else
      {
        // the user does not have the right on the issue => we open the title activity for purchase !
        sendOpenTitleForPurchaseEvent(activity);
        // Makes onResume check for the RefreshPanoramaWebView token and reload the page after the
        // purchase screen returns.
        redirectedUserToPurchaseFlow = true;
        Intent intent = new Intent(activity, TitleActivity.class).putExtra("issueId", issueId);
        intent.putExtra("forceLaunchDownload", true);
        intent.putExtra("articlyURL", articlyUrl);
        intent.putExtra("closeAfterPurchase", true);
        startActivity(intent);
      }
    }
  }

  /**
   * Missing ids reach updateRights as -1; the values are passed on without being checked here.
   */
  public final void handleUpdateRightAction(final FragmentActivity activity, final JSONObject json)
  {
    final int issueId = json.optInt("issueId", -1);
    final int publicationId = json.optInt("publicationId", -1);
    if (log.isDebugEnabled())
    {
      log.debug("Updating rights for publication with id=" + publicationId + " due to purchase of issueId=" + issueId);
    }

    AbstractArticlyFragment_extKt.updateRights(this, activity, publicationId, issueId);
  }

}

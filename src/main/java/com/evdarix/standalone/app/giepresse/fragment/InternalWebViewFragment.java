/*
 * Shows a web page in an embedded WebView, with a toolbar menu for back, refresh and forward,
 * loading and error-with-retry views, and a JavaScript bridge that can start an offer purchase.
 * onCreateView configures the WebView and its views. onRetrieveBusinessObjects takes the URL and
 * the fullscreen flag from the host activity's intent. onFulfillDisplayObjects then applies the
 * fullscreen layout, installs the WebViewClient and loads the URL unless the state was restored.
 * Page callbacks update isLoading and errorWhenLoadingPage, and every change invalidates the
 * options menu so onCreateOptionsMenu rebuilds it. A broadcast on user identifier change finishes
 * a pending purchase by opening an external URI.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper;
import com.evdarix.standalone.app.giepresse.app.EpresseFragmentAggregate;
import com.evdarix.standalone.app.giepresse.app.TokenKind;
import com.evdarix.standalone.app.giepresse.bo.WebViewsConfiguration;
import com.evdarix.standalone.app.giepresse.db.User;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import fr.epresse.android.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * The Fragment which displays a web page in a WebView.
 */
@AnalyticsLogger.AnalyticsTagLoggerAnnotation(tag = "WebView")
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = -1, surviveOnConfigurationChanged = true, homeAsBack = true)
public class InternalWebViewFragment extends com.talvovel.fragment.WebViewFragment<EpresseFragmentAggregate> implements AppPublics.BroadcastListenerProvider
{

  public final boolean isLoadingScreenDisplayedInToolBar = true;

  /**
   * Kept invisible by onCreateView and showErrorScreen; no shown code makes it visible.
   */
  public View loadingErrorAndRetry;

  public View errorAndRetry;

  public TextView retry;

  /**
   * Path of an "epresse" deep link or the "pageUrl" extra; because the instance is retained, a
   * value already set is not re-read from the "pageUrl" extra.
   */
  public String urlToDisplay;

  /**
   * Filled from the "pagetoOpen" intent extra in onRetrieveBusinessObjects.
   */
  public String urlToOpenInActionBar = null;

  /**
   * True when onCreateView restored the WebView from a saved bundle; it then blocks the initial
   * loadUrl and the reload of the original URL.
   */
  public boolean webViewRestored = false;

  /**
   * Reset in onPageStarted and set in onReceivedError, so onPageFinished can choose between hiding
   * the spinner and showing the error view.
   */
  public boolean errorWhenLoadingPage = false;

  /**
   * When true, the toolbar stays hidden, the cross button is shown and onCreateOptionsMenu leaves
   * the menu empty.
   */
  public boolean fullscreenWebView = false;

  public boolean shouldExitOnBackPressed = false;

  /**
   * Set in onFulfillDisplayObjects; true when there are no arguments or the "isMenuActivated"
   * argument is absent or true.
   */
  public boolean isMenuActivated = false;

  public View crossButton;

  public Toolbar toolbar;

  public WebView webView;

  /**
   * Read by onCreateOptionsMenu to show either the spinner item or the refresh item; only
   * showProgressBar writes it.
   */
  public boolean isLoading;

  /**
   * Holds the purchase flow state and offer URL between notifyNative and the user identifier
   * broadcast that completes the purchase.
   */
  public AbstractWebViewFragment.WebViewOfferHandler webViewOfferHandler = new AbstractWebViewFragment.WebViewOfferHandler();

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {

      @Override
      public IntentFilter getIntentFilter()
      {

        final IntentFilter intentFilter = new IntentFilter();
        // The category is this instance's identity hash, so the filter only matches intents
        // addressed to this fragment or carrying the user identifier tokens added below.
        intentFilter.addCategory(String.valueOf(System.identityHashCode(InternalWebViewFragment.this)));
        EpresseApplication.getTokenKeeper().appendTo(intentFilter, new TokenKind[] { TokenKind.UserIdentifiers });
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {

        if (EpresseApplication.getTokenKeeper().belongsTo(intent, new TokenKind[] { TokenKind.UserIdentifiers }))
        {
          if (log.isDebugEnabled())
          {
            log.debug("Received an intent due to user identifiers change !");
          }

          // Acts only while a purchase started from notifyNative is pending and its offer URL is
          // known; otherwise the broadcast is ignored.
          if (webViewOfferHandler.flowState != EneideTitleFragment.PurchaseFlowState.NONE)
          {
            if (webViewOfferHandler.offerURL != null)
            {
              WebViewsConfiguration webViewsConfiguration = WebViewsConfiguration.create();

              User user = KoinJavaComponent.<UserDatabase>get(UserDatabase.class).getUser();
              Activity activity = getActivity();
              if (activity != null)
              {
                // Opens the SAS URI built from the configured base, the user's id (empty when no
                // user is stored) and the offer URL, outside this WebView.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(AbstractWebViewFragment.getSASUri(webViewsConfiguration.sasUri, user != null ? user.getEpresseId() : "", webViewOfferHandler.offerURL))));
              }
              // Both fields are reset so a later identifier change does not reopen the same offer.
              webViewOfferHandler.flowState = EneideTitleFragment.PurchaseFlowState.NONE;
              webViewOfferHandler.offerURL = null;
            }
          }
        }

      }
    };
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Retaining the instance keeps fields such as urlToDisplay and fullscreenWebView across
    // configuration changes.
    setRetainInstance(true);

    final View content = super.onCreateView(inflater, container, savedInstanceState);

    webView = (WebView) content.findViewById(getViewResourceId(LayoutViewStringDrawableResource.IdWebView));

    // Enables JavaScript, DOM storage and zoom on the web view
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(true);
    // Replaces the whole default user agent string, not appending to it.
    webView.getSettings().setUserAgentString("com.elvavia.hybride.modal.android");

    // Clears any touch listener previously set on the WebView.
    webView.setOnTouchListener(null);

    showActionBarIfNecessary();

    CookieManager.getInstance().setAcceptCookie(true);
    // setAcceptThirdPartyCookies exists only from API 21, so older devices rely on the global
    // setting above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    // With a saved bundle the history is restored and webViewRestored stops
    // onFulfillDisplayObjects from loading the URL again.
    if (savedInstanceState != null)
    {
      webView.restoreState(savedInstanceState);
      webViewRestored = true;
    }
    else
    {
      webViewRestored = false;
    }

    loadingErrorAndRetry = content.findViewById(R.id.loadingErrorAndRetry);
    errorAndRetry = content.findViewById(R.id.errorAndRetry);
    retry = (TextView) content.findViewById(R.id.retry);

    retry.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View view)
      {
        refreshWebView();
      }
    });

    // The combined loading view stays hidden; loading is shown through the toolbar spinner
    // instead.
    loadingErrorAndRetry.setVisibility(View.INVISIBLE);

    toolbar = (Toolbar) content.findViewById(R.id.toolbar);
    crossButton = content.findViewById(R.id.crossButton);

    // Shared by the cross button and the toolbar navigation icon: both close the host activity
    // rather than going back in the web history.
    final View.OnClickListener onClickListener = new View.OnClickListener()
    {

      @Override
      public void onClick(View view)
      {
        final Activity activity = getActivity();
        if (activity != null && activity.isFinishing() == false)
        {
          activity.finish();
        }
      }
    };

    crossButton.setOnClickListener(onClickListener);

    if (toolbar != null)
    {
      ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
      Drawable arrowBack = getThemedDrawable(R.drawable.ic_arrow_back);
      toolbar.setNavigationIcon(arrowBack);
      toolbar.setNavigationOnClickListener(onClickListener);
    }

    final Bundle arguments = getArguments();
    if (arguments != null)
    {
      // When true, onBackPressed never consumes the press even if the WebView has history.
      shouldExitOnBackPressed = arguments.getBoolean("shouldExitOnBackPressed", false);
    }

    return content;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Registered on resume and removed in onPause under the same name, so page scripts can call
    // notifyNative only while the fragment is resumed.
    webView.addJavascriptInterface(this, "EpresseAndroid");
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    // The menu is rebuilt from scratch on each invalidation, so old items are cleared before any
    // early return.
    menu.clear();

    if (fullscreenWebView == true)
    {
      // No action bar
      return;
    }

    if (!isMenuActivated) return;

    if (getActivity() == null || getActivity().isFinishing() == true)
    {
      return;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // We prepare the back previous button of the menu
    ///////////////////////////////////////////////////////////////////////////////////////////

    {
      // The back icon switches between enabled and disabled according to the history at build
      // time; page callbacks invalidate the menu so it stays current.
      MenuItem item = menu
        .add(Menu.NONE, Menu.NONE, Menu.NONE, getStringResourceId(LayoutViewStringDrawableResource.StringBack))
        .setIcon(getThemedDrawable(getDrawableResourceId(
          webView.canGoBack() ? LayoutViewStringDrawableResource.DrawableBarPreviousDefault : LayoutViewStringDrawableResource.DrawableBarPreviousDisabled)));

      item
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {

          @Override
          public boolean onMenuItemClick(MenuItem menuItem)
          {
            if (webView.canGoBack())
            {
              webView.goBack();
            }
            return true;
          }

        });
      MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // We prepare the refresh/progress bar button of the menu
    ///////////////////////////////////////////////////////////////////////////////////////////
    if (isLoading == true)
    {
      // While loading, a spinner action view replaces the refresh item.
      inflater.inflate(R.menu.progress_bar, menu);
      MenuItemCompat.setActionView(menu.findItem(R.id.progress_bar), R.layout.progress_bar_item);
    }
    else
    {
      MenuItem item2 = menu
        .add(Menu.NONE, Menu.NONE, Menu.NONE, getStringResourceId(LayoutViewStringDrawableResource.StringRefresh))
        .setIcon(getThemedDrawable(getDrawableResourceId(LayoutViewStringDrawableResource.DrawableBarRefresh)));

      item2
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {

          @Override
          public boolean onMenuItemClick(MenuItem menuItem)
          {

            // Sets isLoading and invalidates the menu, so the spinner replaces this refresh item
            // before the reload starts.
            showLoadingScreen(true);

            final FragmentActivity activity = getActivity();
            if (activity != null && activity.isFinishing() == false)
            {
              activity.supportInvalidateOptionsMenu();
            }

            webView.reload();
            return true;
          }
        });

      MenuItemCompat.setShowAsAction(item2, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // We prepare the back forward button of the menu
    ///////////////////////////////////////////////////////////////////////////////////////////
    {
      // Mirrors the back item: the icon reflects canGoForward and the click is ignored when there
      // is no forward history.
      MenuItem item3 = menu
        .add(Menu.NONE, Menu.NONE, Menu.NONE, getStringResourceId(LayoutViewStringDrawableResource.StringForward))
        .setIcon(getThemedDrawable(getDrawableResourceId(webView.canGoForward() ? LayoutViewStringDrawableResource.DrawableBarNextDefault : LayoutViewStringDrawableResource.DrawableBarNextDisabled)));

      item3
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {

          @Override
          public boolean onMenuItemClick(MenuItem menuItem)
          {
            if (webView.canGoForward())
            {
              webView.goForward();
            }
            return true;
          }
        });

      MenuItemCompat.setShowAsAction(item3, MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

  }

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {

    final Activity activity = getActivity();
    // Without a live activity there is no intent to read, so the URL and flags keep their current
    // values.
    if (activity == null || activity.isFinishing() == true)
    {
      return;
    }
    final Intent intent = activity.getIntent();

    final Uri data = intent.getData();
    Uri uri = null;
    if (data != null)
    {
      // Only "epresse" scheme data is used; other data leaves uri null and urlToDisplay unchanged.
      if ("epresse".equalsIgnoreCase(intent.getData().getScheme()))
      {
        uri = intent.getData();
      }
      if (uri != null)
      {
        String path = uri.getEncodedPath();
        if (path.startsWith("/"))
        {
          path = path.substring(1);
        }
        this.urlToDisplay = path;
      }
    }
    else
    {
      // Without intent data the "pageUrl" extra is read only on the first call, since the retained
      // instance keeps the value.
      if (urlToDisplay == null)
      {
        // We don't have any URL set previously, so we get it from the intent
        final String urlParameterName = "pageUrl";
        urlToDisplay = intent.getStringExtra(urlParameterName);
        uri = Uri.parse(urlToDisplay);
      }
    }

    // Fullscreen is true if either parsed URI has a "fullscreenwebview" parameter not equal to
    // "false" or "0", or the text contains "fullscreenwebview=true"; e.g.
    // "a/b?fullscreenwebview=true" gives true.
    if (uri != null)
    {
      // The fullscreen mode may be requested anywhere in the URL
      fullscreenWebView = uri.getBooleanQueryParameter("fullscreenwebview", false) == true || Uri.parse(this.urlToDisplay).getBooleanQueryParameter("fullscreenwebview", false)
          || uri.toString().contains("fullscreenwebview=true");
    }

    // An explicit "isFullscreen" extra overrides the value from the URL; without it the flag is
    // left as computed.
    fullscreenWebView = intent.getBooleanExtra("isFullscreen", fullscreenWebView);
    urlToOpenInActionBar = intent.getStringExtra("pagetoOpen");
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    Bundle arguments = getArguments();
    isMenuActivated = arguments == null || arguments.getBoolean("isMenuActivated", true);

    if (fullscreenWebView == true)
    {
      if (toolbar != null)
      {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
        toolbar.setVisibility(View.GONE);
      }
      crossButton.setVisibility(View.VISIBLE);

      // The top margin is cleared so the page fills the area the toolbar took; the WebView's
      // layout params must be MarginLayoutParams.
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
      layoutParams.topMargin = 0;
      webView.setLayoutParams(layoutParams);

      final FragmentActivity activity = getActivity();
      if (activity != null && activity.isFinishing() == false)
      {
        // Rebuilds the menu so onCreateOptionsMenu sees fullscreenWebView and leaves it empty.
        activity.supportInvalidateOptionsMenu();
      }
    }

    webView.setWebViewClient(new WebViewClient()
    {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {

        if (isAlive())
        {
          showActionBarIfNecessary();

          final FragmentActivity activity = getActivity();
          if (activity != null && activity.isFinishing() == false)
          {
            activity.supportInvalidateOptionsMenu();
          }
        }

        // After a state restore, a request for the original URL is cancelled so the restored page
        // is not reloaded.
        if (url.equals(webView.getOriginalUrl()) && webViewRestored == true)
        {
          return true;
        }
        // URLs the deep link helper recognises open in the app; other URLs fall through to the
        // default, which lets the WebView load them.
        if (DeepLinkHelper.canHandleDeepLink(url))
        {
          DeepLinkHelper.handleDeepLink(getActivity(), Uri.parse(url));
          return true;
        }
        else
        {
          return super.shouldOverrideUrlLoading(view, url);
        }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        super.onPageStarted(view, url, favicon);
        if (log.isDebugEnabled())
        {
          log.debug("WebView started to load page with url '" + url + "'");
        }
        // Each new page resets the error flag and shows the spinner; the menu invalidation below
        // updates back/forward icons.
        showLoadingScreen(true);
        errorWhenLoadingPage = false;

        final boolean alive = isAlive();
        if (alive == true)
        {
          final FragmentActivity activity = getActivity();
          if (activity != null && activity.isFinishing() == false)
          {
            activity.supportInvalidateOptionsMenu();
            activity.setProgressBarIndeterminateVisibility(true);
          }
        }
      }

      @Override
      public void onPageFinished(WebView view, String currentURL)
      {
        super.onPageFinished(view, currentURL);
        if (log.isDebugEnabled())
        {
          log.debug("WebView finished to load page with url '" + currentURL + "'");
        }

        // If onReceivedError ran during this load, the error view with retry is shown instead of
        // the page.
        if (errorWhenLoadingPage == false)
        {
          showLoadingScreen(false);
        }
        else
        {
          showErrorScreen();
        }

        final FragmentActivity activity = getActivity();
        if (activity != null && activity.isFinishing() == false)
        {
          if (isAlive() == true)
          {
            activity.supportInvalidateOptionsMenu();
            activity.setProgressBarIndeterminateVisibility(false);
          }
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
          String failingUrl)
      {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // We display a failure message
        errorWhenLoadingPage = true;
        showErrorScreen();
        showLoadingScreen(false);
      }

    });

    // A restored WebView already holds its page, and with no URL nothing is loaded.
    if (webViewRestored == false)
    {
      if (log.isDebugEnabled())
      {
        log.debug("We load into the WebView the url '" + urlToDisplay + "'");
      }
      if (urlToDisplay != null)
      {
        webView.loadUrl(urlToDisplay);
      }
    }

    final FragmentActivity activity = getActivity();
    if (activity != null && activity.isFinishing() == false)
    {
      activity.supportInvalidateOptionsMenu();
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Removing the interface on pause stops page scripts from reaching notifyNative while the
    // fragment is not in the foreground.
    webView.removeJavascriptInterface("EpresseAndroid");
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    webView.saveState(outState);
  }

  /**
   * Called by page scripts through the "EpresseAndroid" bridge; only the "start_purchase" action
   * is handled, other actions are ignored.
   */
  @JavascriptInterface
  public void notifyNative(String action, String json)
  {
    if (log.isDebugEnabled())
    {
      log.debug("The application is notified by the WebView with action '" + action + "' and JSON '" + json + "'");
    }

    try
    {
      if ("start_purchase".equals(action))
      {
        JSONObject jsonObject = new JSONObject(json);
        // optString gives an empty string when the key is missing, so the handler may receive an
        // empty offer URL.
        String offerUrl = jsonObject.optString("url");

        Activity activity = getActivity();
        if (activity != null && activity.isFinishing() == false)
        {
          String offerName = jsonObject.optString("offre");
          // The "offre" field is only used for the analytics tag; the purchase itself goes through
          // webViewOfferHandler, whose state the broadcast listener later completes.
          AbstractWebViewFragment.tagOfferPurchaseEvent(activity, offerName);

          webViewOfferHandler.handleOfferURL(activity, offerUrl, webView);
        }
      }
    }
    catch (JSONException e)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Unable to parse the json '" + json + "'!", e);
      }
    }
    catch (Values.CacheException e)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Unable to get user infos !", e);
      }
    }
  }

  /**
   * Hides the error view and sets the loading state, which controls the spinner or refresh item in
   * the menu.
   */
  public void showLoadingScreen(boolean shouldBeVisible)
  {

    errorAndRetry.setVisibility(View.INVISIBLE);
    showProgressBar(shouldBeVisible);
  }

  /**
   * Shows the retry view and clears the loading state so the refresh item comes back.
   */
  public void showErrorScreen()
  {

    errorAndRetry.setVisibility(View.VISIBLE);
    loadingErrorAndRetry.setVisibility(View.INVISIBLE);
    showProgressBar(false);
  }

  /**
   * The flag has effect only through the menu rebuild, so it is skipped when the activity is gone
   * or finishing.
   */
  public void showProgressBar(boolean shouldBeVisible){
      isLoading = shouldBeVisible;
      FragmentActivity activity = getActivity();
      if (activity != null && activity.isFinishing() == false){
          activity.supportInvalidateOptionsMenu();
      }
  }

  public void refreshWebView()
  {

    webView.reload();
  }

  /**
   * mutate() gives this drawable its own state, so the purplish grey filter does not tint other
   * uses of the same resource.
   */
  public final Drawable getThemedDrawable(int drawableRes)
  {
    final FragmentActivity activity = getActivity();
    final Drawable drawable = ContextCompat.getDrawable(activity, drawableRes).mutate();
    drawable.setColorFilter(ContextCompat.getColor(activity, R.color.purplish_grey), PorterDuff.Mode.SRC_ATOP);
    return drawable;
  }

  /**
   * Used again on each link click to bring back a hidden toolbar, except in fullscreen mode.
   */
  public final void showActionBarIfNecessary()
  {

    if (fullscreenWebView == false && toolbar != null && toolbar.getVisibility() != View.VISIBLE)
    {
      toolbar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns true when the press went back in the web history, false to leave it to the caller.
   */
  public boolean onBackPressed()
  {
    /**
     * Ne gère le retour que si on doit naviguer dans les WebView et pas quitter
     */
    if (webView.canGoBack() && !shouldExitOnBackPressed)
    {
      webView.goBack();
      return true;
    }
    return false;
  }

  /**
   * Supplies the menu labels; any other key maps to an empty string resource.
   */
  @Override
  public int getStringResourceId(LayoutViewStringDrawableResource layoutIdResource)
  {

    switch (layoutIdResource)
    {

      case StringBack:
        return R.string.webview_back;
      case StringForward:
        return R.string.webview_forward;
      case StringRefresh:
        return R.string.webview_refresh;
      case StringOpenBrowser:
        return R.string.webview_open_browser;
      default:
        return R.string.empty;

    }
  }

  /**
   * Supplies the menu icons; any other key returns 0, which Android never assigns to a real
   * resource.
   */
  @Override
  public int getDrawableResourceId(LayoutViewStringDrawableResource layoutIdResource)
  {

    switch (layoutIdResource)
    {

      case DrawableBarPreviousDefault:
        return R.drawable.ic_web_view_bar_previous_default;
      case DrawableBarNextDefault:
        return R.drawable.ic_web_view_bar_next_default;
      case DrawableBarPreviousDisabled:
        return R.drawable.ic_web_view_bar_previous_disabled;
      case DrawableBarNextDisabled:
        return R.drawable.ic_web_view_bar_next_disabled;
      case DrawableBarRefresh:
        return R.drawable.ic_bar_refresh;
      case DrawableBarOpenBrowser:
        return R.drawable.ic_bar_open_browser;
      default:
        return 0;
    }
  }
}

/*
 * Hosts the app's main screen, where each bottom-navigation tab shows a root fragment in one
 * container and deeper screens stack above it on the back stack. Local broadcasts drive most of
 * the navigation: they open fragments, switch tabs, follow deep links, and reload the premium tab
 * after sign-in or a user-type change. While business objects load,
 * launchRightfulAndPremiumUserDetection checks the user against several web services, stores the
 * resulting user type, updates analytics properties and rebuilds the launcher shortcuts. Deep
 * links come from intent data, intent extras or Firebase Dynamic Links. The fields deepLink and
 * redirectionContent hold a pending target until replaceFragment or handleRedirectionContent uses
 * it and clears it. On creation, the Play install referrer is read and forwarded until one read
 * succeeds, and a preference flag records that success.
 */
package com.evdarix.standalone.app.giepresse;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.airbnb.lottie.LottieAnimationView;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.tagmanager.InstallReferrerReceiver;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper;
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper.Companion.DeepLinkType;
import com.evdarix.standalone.app.giepresse.app.DownloadInterceptor;
import com.evdarix.standalone.app.giepresse.app.PartnerSettings;
import com.evdarix.standalone.app.giepresse.app.TokenKind;
import com.evdarix.standalone.app.giepresse.app.UserSettingsKt;
import com.evdarix.standalone.app.giepresse.bo.epresse.Configuration;
import com.evdarix.standalone.app.giepresse.bo.epresse.Offer;
import com.evdarix.standalone.app.giepresse.bo.epresse.Rightful;
import com.evdarix.standalone.app.giepresse.bo.epresse.Whitelabel;
import com.evdarix.standalone.app.giepresse.db.User;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.db.UserType;
import com.evdarix.standalone.app.giepresse.ext.Intent_extKt;
import com.evdarix.standalone.app.giepresse.fragment.EneideKioskFragment;
import com.evdarix.standalone.app.giepresse.fragment.EneideMyPurchasesFragment;
import com.evdarix.standalone.app.giepresse.fragment.EneideSearchFragment;
import com.evdarix.standalone.app.giepresse.fragment.EpresseFragment;
import com.evdarix.standalone.app.giepresse.fragment.HomeArticlyFragment;
import com.evdarix.standalone.app.giepresse.widget.SweetAlertDialog;
import com.evdarix.standalone.app.giepresse.ws.TokenProvider;
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.talvovel.droid4me.support.v4.app.SmartFragment;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.ws.WebServiceClient;

import fr.epresse.android.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.koin.java.KoinJavaComponent;

/**
 * The annotations bind the activity to the main layout and its fragment container, hide the title
 * in favour of the logo, and turn off the loading/error interceptor and analytics logging for this
 * screen. The implemented interfaces make this activity the receiver of bottom-bar taps,
 * back-stack changes and Firebase dynamic-link results.
 */
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.main, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseLogo, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsDrawer)
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false)
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
public class MainActivity
    extends EpresseActivity
    implements AppPublics.BroadcastListenerProvider, BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener, FragmentManager.OnBackStackChangedListener,
    DownloadInterceptor.DownloadAwareScreen, OnSuccessListener<PendingDynamicLinkData>, OnFailureListener
{

  /**
   * Set in onFulfillDisplayObjects, so it is null before that point, and hideKeyboard checks for
   * that.
   */
  public InputMethodManager inputMethodManager;

  /**
   * Assigned in onRetrieveDisplayObjects. Most methods below use it without a null check, so they
   * must not run before that lifecycle step.
   */
  public BottomNavigationView bottomNavigationView;

  /**
   * Shown only while a kiosk fragment is on top of the container; see onBackStackChanged.
   */
  public ImageButton profileButton;

  /**
   * Overlay shown while user rights are reloaded in the background. The Lottie animation below
   * runs only while this overlay is visible.
   */
  public View kioskConfigurationView;

  public LottieAnimationView lottieConfigurationView;

  /**
   * Reset on each onRetrieveBusinessObjects and filled only when the presentation popup is enabled
   * for the current date. It is consumed by displayUlyssesOfferIfAvailable.
   */
  public Offer ulyssesOffer;

  /**
   * Pending deep-link target. handleDeepLinkRedirection sets it, and the tab switch that follows
   * leads to replaceFragment, which passes it to the fragment and then clears it.
   */
  public DeepLinkHelper.Companion.DeepLinkType deepLink = null;

  /**
   * Refreshed from the user web service during detection and passed to the offer presentation
   * screen.
   */
  public boolean isAFormerOdysseyUser = false;

  /**
   * URI to open once the next tab switch or resume happens. handleRedirectionContent opens it a
   * single time and then resets it to null.
   */
  public Uri redirectionContent = null;

  /**
   * Tint applied to the bar icons when the premium tab is selected. It is null for a partner with
   * a cached dynamic logo, so the logo keeps its own colours.
   */
  public ColorStateList premiumIconTintList = null;

  /**
   * Holds the EULA popup once shown, so onResume shows it at most once per activity instance.
   */
  public AlertDialog alertDialog = null;

  /**
   * Key in this activity's private preferences marking that the install referrer was read
   * successfully.
   */
  public final String prefKey = "checkedInstallReferrer";

  /**
   * Makes a blocking web-service call. It returns the first recommended offer whose slug is
   * "ulysse" and whose supplement, popups and informationPopup are all non-null. The result is
   * null when there is no response, no match, or a cache failure. fromCache is forwarded unchanged
   * to the service call.
   */
  public static Offer retrieveUlyssesOffer(boolean fromCache)
  {
    try
    {
      final Offer.OfferResponse offerResponse = WebServicesWrapper.getEpresseServicesInstance()
          .getRecommendedOffers(fromCache, KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getEpresseId(), null);
      if (offerResponse != null && offerResponse.offers != null)
      {
        for (Offer offer : offerResponse.offers)
        {
          if (offer != null && "ulysse".equals(offer.getSlug()) && offer.supplement != null
              && offer.supplement.popups != null && offer.supplement.popups.informationPopup != null)
          {
            return offer;
          }
        }
      }
    }
    catch (Values.CacheException exception)
    {
      // A cache failure is only logged, so the caller just gets null and skips the popup instead
      // of failing the screen load.
      if (Smartable.log.isWarnEnabled())
      {
        Smartable.log.warn("Unable to retrieve offers for the presentation popup", exception);
      }
    }
    return null;
  }

  /**
   * Builds a fresh listener on each call. The filter must list every action handled in onReceive,
   * otherwise that action is never delivered.
   */
  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {

      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter("openFragmentAction");
        intentFilter.addAction("updateBottomBar");
        intentFilter.addAction("hideKeyboardAction");
        intentFilter.addAction("deepLinkAction");
        intentFilter.addAction("goToRootFragmentAction");
        intentFilter.addAction("openArticlyAction");
        // The token keeper adds the action strings for these token kinds, and belongsTo recognises
        // the same kinds later in onReceive.
        EpresseApplication.getTokenKeeper().appendTo(intentFilter, TokenKind.ShowSpecialOffers);
        EpresseApplication.getTokenKeeper().appendTo(intentFilter, TokenKind.FinalIdentification);
        EpresseApplication.getTokenKeeper().appendTo(intentFilter, TokenKind.UserTypeChange);
        intentFilter.addAction("connectivityChangedAction");
        return intentFilter;
      }

      // The token block below does not return, so a token intent also runs through the action
      // chain after it. That chain is an if/else, so each intent runs at most one action branch,
      // with the special-offers token discarded last.
      public void onReceive(Intent intent)
      {
        if (EpresseApplication.getTokenKeeper().belongsTo(intent, TokenKind.FinalIdentification, TokenKind.UserTypeChange))
        {

          // Default outcome: detection itself redirects to the premium kiosk, unless a case below
          // says otherwise.
          boolean redirect = true;
          int issueId = -1;
          if (EpresseApplication.getTokenKeeper().belongsTo(intent, TokenKind.UserTypeChange))
          {
            setKioskConfigurationViewVisible(true);
            // The pending issue id is read and reset to -1 straight away, so a later broadcast
            // does not reuse it. Example: issueId 42 gives redirect false, so the premium tab
            // opens with that issue's deep link; issueId -1 gives redirect true.
            issueId = TokenKind.UserTypeChange.issueId;
            TokenKind.UserTypeChange.issueId = -1;
            redirect = issueId == -1;
          }
          else if (EpresseApplication.getTokenKeeper().belongsTo(intent, TokenKind.FinalIdentification))
          {
            // A modal sign-in keeps the user where they are, so the premium tab is switched to by
            // broadcast rather than by the detection's kiosk deep link.
            redirect = !TokenKind.FinalIdentification.isModalSignin;
          }
          // Effectively-final copies are needed for use inside the anonymous command below.
          boolean finalRedirect = redirect;
          final int finalIssueId = issueId;
          SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(MainActivity.this)
          {
            @Override
            public Throwable onThrowable(Throwable throwable)
            {
              if (Smartable.log.isWarnEnabled())
              {
                Smartable.log.warn(throwable.getMessage(), throwable);
              }
              hideKioskConfigurationView();
              return null;
            }

            @Override
            public void runGuarded() throws Exception
            {
              // isUserTypeChange is true, so detection saves the user type even when it did not
              // change. The redirect flag then decides whether detection jumps to the premium
              // kiosk deep link.
              launchRightfulAndPremiumUserDetection(true, finalRedirect);
              hideKioskConfigurationView();

              // When detection did not redirect, the premium tab is selected by broadcast instead.
              // An optional issue URI travels in redirectionBundle; the goToRootFragmentAction
              // branch stores it in redirectionContent and opens it after the tab switch.
              if (!finalRedirect)
              {
                Intent intentAction = new Intent("goToRootFragmentAction")
                    .putExtra("rootIDExtra", EpresseBottomNavigationHelper.premium.navigationId);
                if (finalIssueId != -1)
                {
                  Uri deeplinkRedirectionUri = DeepLinkHelper.getIssueDeepLink(finalIssueId,
                      KoinJavaComponent.<UserDatabase> get(UserDatabase.class).isPremiumUserLoggedIn());
                  intentAction.putExtra("redirectionBundle", deeplinkRedirectionUri);
                }
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intentAction);
              }
            }

            public final void hideKioskConfigurationView()
            {
              // View changes are posted to the UI thread, because this command is also used from
              // the failure path.
              runOnUiThread(() -> setKioskConfigurationViewVisible(false));
            }
          });
        }

        if ("openFragmentAction".equals(intent.getAction()))
        {
          String fragmentClassName = intent.getStringExtra("fragmentClassName");
          try
          {
            // The class is created by reflection through its no-argument constructor and must be a
            // SmartFragment. A null name, an unknown class or a failed cast ends in the catch
            // block and is only logged.
            Class<?> fragmentClass = Class.forName(fragmentClassName);
            SmartFragment fragment = (SmartFragment) fragmentClass.newInstance();
            Bundle bundleExtra = intent.getBundleExtra("bundleExtra");
            if (bundleExtra != null)
            {
              fragment.setArguments(bundleExtra);
            }
            FragmentManager fragMgr = getSupportFragmentManager();
            // Added on top of the current fragment with an unnamed back-stack entry, so Back
            // returns to the screen underneath.
            fragMgr.beginTransaction().add(R.id.fragmentContainer, fragment).addToBackStack(null).commit();
          }
          catch (Exception exception)
          {
            if (Smartable.log.isWarnEnabled())
            {
              Smartable.log.warn("Unable to open the fragment '" + fragmentClassName + "'", exception);
            }
          }
        }
        else if ("openArticlyAction".equals(intent.getAction()))
        {
          // Selecting the item triggers this activity's navigation listener, which loads the tab's
          // fragment.
          bottomNavigationView.setSelectedItemId(EpresseBottomNavigationHelper.articly.navigationId);
        }
        else if (("goToRootFragmentAction".equals(intent.getAction())))
        {
          // -1 means no tab was given, and the broadcast is then ignored.
          int fragmentIdToLoad = intent.getIntExtra("rootIDExtra", -1);
          if (fragmentIdToLoad != -1)
          {
            Parcelable redirectionUri = intent.getParcelableExtra("redirectionBundle");
            // Only a Uri extra is kept; any other Parcelable is ignored.
            if (redirectionUri instanceof Uri)
            {
              redirectionContent = (Uri) redirectionUri;
            }
            bottomNavigationView.setSelectedItemId(fragmentIdToLoad);
          }
        }
        else if ("deepLinkAction".equals(intent.getAction()))
        {
          final Serializable deepLinkSerializable = intent.getSerializableExtra("deepLink");

          // A logged-in user following a kiosk link that asks for a rights refresh first has
          // premium rights reloaded behind the overlay. Every other case is routed directly by
          // handleDeepLinkRedirection.
          if (KoinJavaComponent.<UserDatabase> get(UserDatabase.class).isUserLoggedIn() &&
              deepLinkSerializable == DeepLinkType.Kiosk &&
              intent.getBooleanExtra("shouldRefreshPremiumRights", false))
          {
            setKioskConfigurationViewVisible(true);
            SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(MainActivity.this)
            {
              @Override
              public Throwable onThrowable(Throwable throwable)
              {
                if (Smartable.log.isWarnEnabled())
                {
                  Smartable.log.warn(throwable.getMessage(), throwable);
                }
                runOnUiThread(() -> setKioskConfigurationViewVisible(false));
                return null;
              }

              @Override
              public void runGuarded() throws Exception
              {
                // isUserTypeChange true forces the user type to be saved; shouldRedirect false
                // stops detection from opening the kiosk deep link itself, because the UI step
                // below chooses the screen.
                launchRightfulAndPremiumUserDetection(true, false);

                runOnUiThread(() -> {
                  if (MainActivity.this != null && !isFinishing())
                  {
                    // If the premium tab is already showing a kiosk fragment, that fragment is
                    // told to refresh instead of being replaced. Otherwise the premium tab is
                    // selected, which loads a kiosk through replaceFragment.
                    if (bottomNavigationView.getSelectedItemId() == EpresseBottomNavigationHelper.premium.navigationId)
                    {
                      FragmentManager fragMgr = getSupportFragmentManager();
                      Fragment visibleFragment = fragMgr.findFragmentById(R.id.fragmentContainer);
                      if (visibleFragment instanceof EneideKioskFragment)
                      {
                        // The category carries the fragment's identity hash, so the broadcast can
                        // be aimed at that one instance.
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("forceRefreshScreen")
                            .addCategory(String.valueOf(System.identityHashCode(visibleFragment))));
                      }
                    }
                    else
                    {
                      if (bottomNavigationView != null)
                      {
                        bottomNavigationView.setSelectedItemId(EpresseBottomNavigationHelper.premium.navigationId);
                      }
                    }
                    setKioskConfigurationViewVisible(false);
                  }
                });
              }
            });
          }
          else
          {
            // The extra must be a DeepLinkType or null; null is ignored by
            // handleDeepLinkRedirection.
            handleDeepLinkRedirection((DeepLinkHelper.Companion.DeepLinkType) deepLinkSerializable, intent.getBooleanExtra("isPremiumKiosk", false));
          }
        }
        else if ("hideKeyboardAction".equals(intent.getAction()))
        {
          hideKeyboard();
        }
        else if ("updateBottomBar".equals(intent.getAction()))
        {
          // Sent by detection after a user-type change, so the premium tab's icon and title match
          // the new type.
          fillBottomNavigation();
        }
        else if (EpresseApplication.getTokenKeeper().belongsTo(intent, TokenKind.ShowSpecialOffers))
        {
          EpresseApplication.getTokenKeeper().discardToken(TokenKind.ShowSpecialOffers);
        }
      }
    };
  }

  /**
   * Does nothing until the views are retrieved. The animation is paused whenever the overlay is
   * hidden, so it never runs off screen. Callers on background commands reach this method through
   * runOnUiThread.
   */
  public final void setKioskConfigurationViewVisible(boolean visible)
  {
    if (kioskConfigurationView != null)
    {
      if (visible)
      {
        kioskConfigurationView.setVisibility(View.VISIBLE);
        lottieConfigurationView.resumeAnimation();
      }
      else
      {
        lottieConfigurationView.pauseAnimation();
        kioskConfigurationView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    // Hides the action bar
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.hide();
    }
    // Views are looked up here, and the fields are used by later lifecycle steps and by the
    // broadcast listener.
    profileButton = (ImageButton) findViewById(R.id.profileButton);
    kioskConfigurationView = findViewById(R.id.kioskConfigurationView);
    lottieConfigurationView = (LottieAnimationView) findViewById(R.id.lottieConfigurationView);
    // The animation starts paused and only runs while setKioskConfigurationViewVisible shows the
    // overlay.
    lottieConfigurationView.pauseAnimation();

    bottomNavigationView = (BottomNavigationView) findViewById(R.id.navigation);
    // Both listeners end in replaceFragment: a new tab replaces the whole stack, and a repeated
    // tap pops back to that tab's root.
    bottomNavigationView.setOnNavigationItemSelectedListener(this);
    bottomNavigationView.setOnNavigationItemReselectedListener(this);
    // The premium item is filled before it is selected, so it already has the icon and title for
    // the stored user type.
    fillBottomNavigation();
    // Selecting premium as the default tab fires a listener, which loads the first fragment into
    // the empty container.
    bottomNavigationView.setSelectedItemId(EpresseBottomNavigationHelper.premium.navigationId);

    getSupportFragmentManager().addOnBackStackChangedListener(this);

    // The launch intent's deep link is handled last, because redirection selects tabs and needs
    // the bar to be set up.
    handleDeepLink(getIntent());
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Detection runs with isUserTypeChange false and shouldRedirect true, so any change of user
    // type found at startup opens the premium kiosk.
    super.onRetrieveBusinessObjects();

    launchRightfulAndPremiumUserDetection(false, true);

    Configuration configuration = EpresseApplication.getConfiguration();
    ulyssesOffer = null;

    final UserDatabase userDb = KoinJavaComponent.<UserDatabase> get(UserDatabase.class);
    final User user = userDb.getUser();

    // A user counts as logged in only with a stored user that has valid identifiers. Otherwise the
    // method returns early and skips both the popup lookup and sendUserAttributes.
    boolean isUserLoggedIn = user != null && user.hasValidIdentifiers();

    if (!isUserLoggedIn)
    {
      if (Smartable.log.isWarnEnabled())
      {
        Smartable.log.warn("Unable to retrieve user identifiers");
      }
      return;
    }
    // Only the first popup with the "ulysse" slug is considered, and the loop breaks on it whether
    // or not it is enabled. Missing start or end dates leave that side of the window open.
    // Example: startDate null and endDate tomorrow counts as within the window.
    if (UserSettingsKt.isOrangeCustomer(this) && configuration != null && configuration.whitelabelPopupList != null)
    {
      for (Configuration.WhitelabelPopup popup : configuration.whitelabelPopupList)
      {
        if (Configuration.WhitelabelConfiguration.Type.ulysse.equals(popup.slug))
        {
          if (popup.enabled && (popup.startDate == null || popup.startDate.isBeforeNow()) && (popup.endDate == null || popup.endDate.isAfterNow()))
          {
            // Retrieves the ulysses offer for the presentation popup
            ulyssesOffer = retrieveUlyssesOffer(false);
          }
          break;
        }
      }
    }
    sendUserAttributes();
  }

  /**
   * Pushes the offer type and a customer flag as user properties. The flag is false whenever
   * identifiers are invalid, and the user identifier is given to both analytics senders only with
   * valid identifiers. Any exception is logged rather than thrown, so a missing analytics setup
   * cannot break screen loading.
   */
  public final void sendUserAttributes()
  {
    // If the user has valid identifiers, then inform the analytics senders about his identifier
    try
    {
      final UserDatabase userDb = KoinJavaComponent.<UserDatabase> get(UserDatabase.class);
      final User user = userDb.getUser();
      final boolean userIdentifiersValid = user != null && user.hasValidIdentifiers();
      EpresseApplication.getBatchAnalyticsSender().logUserProperty(EpresseApplication.BatchUserAttributesName.typeOffre.name(), UserSettingsKt.getUserOfferType(this));
      EpresseApplication.getBatchAnalyticsSender().logUserProperty(EpresseApplication.BatchUserAttributesName.a_compte_orange.name(),
          userIdentifiersValid && UserSettingsKt.isOrangeCustomer(this));
      if (userIdentifiersValid)
      {
        EpresseApplication.getBatchAnalyticsSender().setUserIdentifier(user.getEpresseId());
        EpresseApplication.getEpresseAnalyticsSender().setUserIdentifier(user.getEpresseId());
      }
    }
    catch (Exception exception)
    {
      if (Smartable.log.isWarnEnabled())
      {
        Smartable.log.warn("Unable to get user infos", exception);
      }
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();

    // Needed by hideKeyboard, which is a no-op until this is set.
    inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

    if (profileButton != null)
    {
      profileButton.setOnClickListener(v -> {
        MainActivity.this.startActivity(new Intent(MainActivity.this, ProfileActivity.class));
      });
    }

    Intent updateIntent = EpresseApplication.getSmartAppUpdateManager().createPopupIntent();
    Intent ratingIntent = EpresseApplication.getSmartAppRatingManager().getRatingPopupIntent();

    // At most one popup opens per display: the update popup takes priority, then the rating popup,
    // and the offer presentation appears only when neither is due.
    if (updateIntent != null)
    {
      this.startActivity(updateIntent);
    }
    else if (ratingIntent != null)
    {
      this.startActivity(ratingIntent);
    }
    else
    {
      displayUlyssesOfferIfAvailable();
    }
  }

  /**
   * Only hides the keyboard; the search fragment handles its own view.
   */
  public final void hideSearchView()
  {
    hideKeyboard();
  }

  public void displayUlyssesOfferIfAvailable()
  {
    // Needs both an offer found during business-object retrieval and an information popup on it.
    if (ulyssesOffer != null && ulyssesOffer.hasInformationPopup())
    {
      OfferPresentationActivity.openOfferPresentationScreen(this, ulyssesOffer, isAFormerOdysseyUser);
    }
  }

  /**
   * Tapping the current tab pops everything above its root entry (flag 0 keeps the named entry).
   * replaceFragment then finds the cached root equal to the visible one, so it either forwards a
   * pending deep link or resets the articles start page.
   */
  @Override
  public void onNavigationItemReselected(MenuItem menuItem)
  {
    if (Smartable.log.isDebugEnabled())
    {
      Smartable.log.debug("item REselected : " + menuItem.getTitle());
    }
    FragmentManager fragMgr = getSupportFragmentManager();
    clearBackStack(fragMgr, true);
    replaceFragment(fragMgr, menuItem.getItemId());
  }

  @Override
  public void onBusinessObjectsRetrieved()
  {
    super.onBusinessObjectsRetrieved();
  }

  @Override
  public void onBackPressed()
  {
    // The bar is shown again in case the current screen had hidden it.
    bottomNavigationView.setVisibility(View.VISIBLE);
    FragmentManager fragMgr = getSupportFragmentManager();
    Fragment fragment = fragMgr.findFragmentById(R.id.fragmentContainer);
    if (fragment instanceof EpresseFragment)
    {
      EpresseFragment epresseFragment = (EpresseFragment) fragment;
      // A fragment left in an error state is removed before it may consume the Back press.
      removeFragmentInErrorState(epresseFragment);
      // A fragment that returns true has handled Back itself, so nothing is popped.
      if (epresseFragment.onBackPressed())
      {
        return;
      }
      else if (fragment instanceof EneideSearchFragment)
      {
        hideSearchView();
      }
    }
    // The root entry counts as one, so with a single entry the activity finishes rather than
    // leaving an empty container. Example: count 1 finishes; count 3 pops back to count 2.
    if (fragMgr.getBackStackEntryCount() > 1)
    {
      fragMgr.popBackStack();
    }
    else
    {
      finish();
    }
  }

  @Override
  public void onDestroy()
  {
    // Clears the static fragment cache, so a later activity instance builds fresh root fragments
    // instead of reusing ones tied to this instance.
    EpresseBottomNavigationHelper.onDestroy();
    super.onDestroy();
  }

  @Override
  public void onBackStackChanged()
  {
    FragmentManager fragMgr = getSupportFragmentManager();
    // Every fragment placed in the container is expected to be an EpresseFragment, because this
    // cast would otherwise throw.
    EpresseFragment fragment = (EpresseFragment) fragMgr.findFragmentById(R.id.fragmentContainer);
    if (fragment != null)
    {
      if (profileButton != null)
      {
        profileButton.setVisibility(fragment instanceof EneideKioskFragment ? View.VISIBLE : View.GONE);
      }
    }
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem menuItem)
  {
    if (Smartable.log.isDebugEnabled())
    {
      Smartable.log.debug("item selected : " + menuItem.getTitle());
    }
    FragmentManager fragMgr = getSupportFragmentManager();

    int itemId = menuItem.getItemId();

    // The premium tab uses its own tint, which can be null so a partner logo shows its own
    // colours. Other tabs use the standard state colours.
    bottomNavigationView
        .setItemIconTintList(itemId == EpresseBottomNavigationHelper.premium.navigationId ? premiumIconTintList
            : ContextCompat.getColorStateList(this, R.color.orange_bottom_bar_state_color));

    // The library requires login. Returning false leaves the previous tab selected and shows the
    // login dialog instead.
    if (itemId == EpresseBottomNavigationHelper.library.navigationId && !KoinJavaComponent.<UserDatabase> get(UserDatabase.class).isUserLoggedIn())
    {
      AuthenticationActivity.displayLoginDialog(MainActivity.this, R.string.buy_title_when_not_logged, false);
      return false;
    }
    else if (itemId == EpresseBottomNavigationHelper.articly.navigationId)
    {
      // Analytics
      final String userOfferType = UserSettingsKt.getUserOfferType(this);
      final Bundle bundle = new Bundle();
      bundle.putString("typeOffre", userOfferType);
      EpresseApplication.getEpresseAnalyticsSender().logEvent(MainActivity.this, EpresseApplication.AzMEEventName.Articles_tabbar.name(), bundle);
      EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.BatchEventName.articles_tabbar.name(), userOfferType, bundle);
    }
    // Unlike a reselect, a new tab pops the whole stack including the previous root, then adds the
    // new tab's fragment as the new root entry.
    clearBackStack(fragMgr, false);
    replaceFragment(fragMgr, itemId);
    return true;
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // A reused activity routes the new intent's deep link the same way as at launch.
    handleDeepLink(intent);
  }

  /** Display a warning message and disconnect the user */
  public static void warnAndDisconnectUser(final Activity activity, final int errorCode)
  {
    // Posted to the UI thread, so detection can call this from a background command.
    activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        if (activity != null && !activity.isFinishing())
        {
          SweetAlertDialog sDialog = new SweetAlertDialog(activity, 1);
          int errorTitle;
          // The two known codes pick specific titles, and any other code falls back to the default
          // error title.
          switch (errorCode)
          {
          case -1003:
            errorTitle = R.string.rightful_simple_user_disconnection;
            break;
          case -1001:
            errorTitle = R.string.rightful_too_many_devices;
            break;
          default:
            errorTitle = R.string.rightful_default_error;
            break;
          }

          sDialog.setTitle(errorTitle);
          sDialog.setTitleSingleLine(false);
          sDialog.setConfirmText(android.R.string.ok);
          // Clicking OK only dismisses the dialog; the dismiss listener below does the logout.
          sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
          {
            @Override
            public void onClick(SweetAlertDialog sDialog)
            {
              sDialog.dismiss();
            }
          });

          sDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
          {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
              if (Smartable.log.isDebugEnabled())
              {
                Smartable.log.debug("Dialog is being dismissed logging out user !");
              }

              final UserDatabase userDb = KoinJavaComponent.<UserDatabase> get(UserDatabase.class);
              AuthenticationActivity_extKt.disconnectUser(activity, userDb, KoinJavaComponent.<TokenProvider> get(TokenProvider.class));
            }
          });

          // Not cancelable, so Back or an outside tap cannot close it; only OK dismisses it.
          sDialog.setCancelable(false);

          sDialog.show();
        }
      }
    });
  }

  /**
   * Makes blocking web-service calls, so it must run off the UI thread; callers use a command or
   * the business-object step. For a logged-in user it checks device rights, whitelabel membership
   * and user details, then saves any new user type. A denied right shows the disconnect dialog and
   * returns before the shortcut rebuild. Launcher shortcuts are rebuilt even when nobody is logged
   * in.
   */
  public final void launchRightfulAndPremiumUserDetection(boolean isUserTypeChange, boolean shouldRedirect)
  {
    final UserDatabase userDb = KoinJavaComponent.<UserDatabase> get(UserDatabase.class);
    final User originalUser;
    final User user;

    boolean isUserLoggedIn = userDb.isUserLoggedIn();

    // User info is logged at the start and again at the end, so the log shows the state before and
    // after detection.
    AuthenticationActivity_extKt.displayUserInfoInLog();

    if (isUserLoggedIn)
    {
      // Both names point to the same object, so the original type must be read before setUserType
      // overwrites it, as it is further down.
      originalUser = user = userDb.getUser();

      // First we check that the user is allowed to use premium offers
      Rightful.RightfulResponse rightfulResponse = null;
      try
      {
        // The Android device id is sent so the server can judge this device's right to the
        // account.
        String androidId = Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
        rightfulResponse = WebServicesWrapper.getEpresseServicesInstance().getRightful(false, androidId);
      }
      catch (Exception exception)
      {
        if (Smartable.log.isWarnEnabled())
        {
          Smartable.log.warn("Unable to get rightful info", exception);
        }
      }

      // If the response is not null, that means that the server managed to parse
      // the response correctly
      if (rightfulResponse != null && rightfulResponse.user != null && !rightfulResponse.user.isRightful)
      {
        warnAndDisconnectUser(MainActivity.this, rightfulResponse.user.errorCode);
        return;
      }
      else
      {
        // Stays UNKNOWN unless a whitelabel slug matches, and is turned into OTHER afterwards.
        UserType reconnectedUserType = UserType.UNKNOWN;
        Whitelabel.WhitelabelResponse whitelabelResponse = null;
        try
        {
          whitelabelResponse = WebServicesWrapper.getEpresseServicesInstance().getWhitelabels(false);
        }
        catch (Values.CacheException e)
        {
          if (Smartable.log.isWarnEnabled())
          {
            Smartable.log.warn("Unable to get odyssey or iliad user information", e);
          }
        }

        boolean shouldForceBottomNavRefresh = false;
        if (whitelabelResponse != null && whitelabelResponse.whitelabels != null)
        {
          boolean isWhitelabelUser = false;
          String userOfferType = null;
          // The first whitelabel with a recognised slug wins, because of the break after its
          // handling; unknown slugs are skipped. A partner's name, if any, becomes the offer type
          // in lower case, for example "ABC" becomes "abc".
          for (final Whitelabel whitelabel : whitelabelResponse.whitelabels)
          {
            switch (whitelabel.slug)
            {
            case ulysse:
              userOfferType = "ulysse";
              isWhitelabelUser = true;
              reconnectedUserType = UserType.ULYSSES;
              break;
            case penelope:
              userOfferType = "penelope";
              isWhitelabelUser = true;
              reconnectedUserType = UserType.PENELOPE;
              break;
            case partenaire:
              userOfferType = "partner";
              isWhitelabelUser = true;
              reconnectedUserType = UserType.PREMIUM_PARTNER;
              if (whitelabel.partnerName != null)
              {
                userOfferType = whitelabel.partnerName.toLowerCase();
              }
              break;
            default:
              // do nothing
            }
            if (isWhitelabelUser)
            {
              if (userOfferType != null)
              {
                EpresseApplication.getBatchAnalyticsSender().logUserProperty(EpresseApplication.BatchUserAttributesName.typeOffre.name(), userOfferType);

                // Save the property for the Firebase Analytics
                final Bundle bundle = new Bundle();
                UserSettingsKt.setUserOfferType(this, userOfferType);
                bundle.putString(EpresseApplication.FirebaseUserAttributesName.typeOffre.name(), userOfferType);
                EpresseApplication.getEpresseAnalyticsSender().logUserProperties(MainActivity.this, bundle);
              }

              // True when no partner logo is cached yet. The logos are then stored, and the bottom
              // bar is refreshed even if premium status did not change.
              shouldForceBottomNavRefresh = !EpresseApplication.PERSISTENT_CACHE_IMAGE_INSTRUCTIONS.hasPartnerLogoInCache(this);

              if (Smartable.log.isDebugEnabled())
              {
                Smartable.log.debug("PartnerLogo - shouldForceBottomNavRefresh = " + shouldForceBottomNavRefresh);
              }

              if (shouldForceBottomNavRefresh)
              {
                PartnerSettings.storeDynamicLogo(this, whitelabel.logos);
              }
              break;
            }
          }
          // With no matching whitelabel the stored offer type is cleared. If the whitelabel call
          // itself failed, the stored offer type is left unchanged.
          if (!isWhitelabelUser)
          {
            UserSettingsKt.clearUserOfferType(this);
          }
          if (Smartable.log.isDebugEnabled())
          {
            Smartable.log.debug("Whitelabel = " + whitelabelResponse);
          }
        }

        isAFormerOdysseyUser = false;
        try
        {
          boolean forceReconnection = true;
          com.evdarix.standalone.app.giepresse.bo.epresse.User.UserResponseValue userResponseValue = WebServicesWrapper.getEpresseServicesInstance().getUser(forceReconnection, user.getEpresseId());
          if (userResponseValue != null && userResponseValue.users != null)
          {
            // The former-user flag keeps its reset value of false when the response has no users.
            isAFormerOdysseyUser = userResponseValue.users.isAFormerOdysseyUser;
            UserSettingsKt.setIsAFormerOdysseyUser(this, isAFormerOdysseyUser);
          }
          // Runs even when the response is null, so that detection can handle a missing user
          // response.
          UserSettingsKt.launchOrangeUserDetection(this, userResponseValue);
        }
        catch (Values.CacheException | WebServiceClient.CallException exception)
        {
          if (Smartable.log.isWarnEnabled())
          {
            Smartable.log.warn("Unable to retrieve user information", exception);
          }
        }

        if (reconnectedUserType == UserType.UNKNOWN)
        {
          reconnectedUserType = UserType.OTHER;
        }
        if (user != null)
        {
          EpresseApplication.sendUserAppInfo(this, user);
          UserType originalUserType = originalUser.getUserType();
          // The type is saved when it changed, or when the caller forces it. The bar is refreshed
          // when the old or new type is premium, or when a logo was just stored. Redirect happens
          // when this is not a user-type-change call or shouldRedirect is set. Example: startup
          // (false, true) redirects on any change; a user-type change with a pending issue (true,
          // false) saves without redirecting.
          if (reconnectedUserType != originalUserType || isUserTypeChange)
          {
            user.setUserType(reconnectedUserType);
            userDb.setUser(user);
            if (reconnectedUserType.isPremiumUser() || originalUserType.isPremiumUser() || shouldForceBottomNavRefresh)
            {
              LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("updateBottomBar"));
            }
            if (!isUserTypeChange || shouldRedirect)
            {
              if (Smartable.log.isDebugEnabled())
              {
                Smartable.log.debug("Launching premium deep link because (forceRefreshBottomBar=" + isUserTypeChange + " || mustRedirectToNewKiosk="
                    + shouldRedirect + " )");
              }
              // When the user type has changed, we change to that screen
              handleDeepLink(new Intent().setData(Uri.parse("epresse://kiosk?isIllimited=true")));
            }
          }

          // User rights are updated on every pass for a logged-in user, whether or not the type
          // changed.
          MainActivity_extKt.updateUserRights(this, user);
        }
      }
    }

    // Dynamic shortcuts need API 25. setDynamicShortcuts replaces the whole set, so a user who
    // loses premium also loses the premium kiosk shortcut.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
    {
      ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
      if (shortcutManager != null)
      {
        final List<ShortcutInfo> infos = new ArrayList<>();

        final Intent libraryIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("epresse://my-purchases"));
        final ShortcutInfo shortcutLibraryInfo = new ShortcutInfo.Builder(this, "shortcut_library")
            .setShortLabel(getString(R.string.library))
            .setLongLabel(getString(R.string.library))
            .setIcon(Icon.createWithResource(this, R.drawable.ic_book_shortcut))
            .setIntent(libraryIntent)
            .build();
        infos.add(shortcutLibraryInfo);

        // Read back from the database, so it reflects any type saved just above.
        final UserType userType = userDb.getUserType();

        final Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(userType.isPremiumUser() ? "epresse://kiosk?isIllimited=true" : "epresse://kiosk"));
        final Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("epresse://customtitle"));
        // The favourites shortcut opens a two-screen stack, the kiosk (premium variant for premium
        // users) under the title screen, so Back from favourites lands on the kiosk.
        final Intent[] intents =
            TaskStackBuilder.create(getApplicationContext()).addNextIntent(intent1).addNextIntent(intent2).getIntents();

        final ShortcutInfo shortcutFavorisInfo = new ShortcutInfo.Builder(this, "shortcut_favoris")
            .setShortLabel(getString(R.string.home_favourites))
            .setLongLabel(getString(R.string.home_favourites))
            .setIcon(Icon.createWithResource(this, R.drawable.ic_heart_shortcut))
            .setIntents(intents)
            .build();
        infos.add(shortcutFavorisInfo);

        // Premium users get a third shortcut. Its icon is a bundled resource for ULYSSES, the
        // cached partner bitmap for a partner when one exists, and the penelope resource
        // otherwise.
        if (userType.isPremiumUser())
        {
          final String shortcutLabel =
              getString(userType == UserType.ULYSSES ? R.string.ulysses_kiosk : R.string.penelope_kiosk);
          final Icon shortcutIcon;
          if (userType == UserType.ULYSSES)
          {
            shortcutIcon = Icon.createWithResource(this, R.drawable.ic_orange_shortcut);
          }
          else
          {
            Bitmap shortcutPartnerLogoBitmap = EpresseApplication.PERSISTENT_CACHE_IMAGE_INSTRUCTIONS.getPartnerLogoForShortcut(this);

            if (userType == UserType.PREMIUM_PARTNER && shortcutPartnerLogoBitmap != null)
            {
              shortcutIcon = Icon.createWithBitmap(shortcutPartnerLogoBitmap);
            }
            else
            {
              shortcutIcon = Icon.createWithResource(this, R.drawable.ic_penelope_shortcut);
            }

          }
          final ShortcutInfo shortcutOrangeKioskInfo = new ShortcutInfo.Builder(this, "shortcut_kiosk_orange")
              .setShortLabel(shortcutLabel)
              .setLongLabel(shortcutLabel)
              .setIcon(shortcutIcon)
              .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("epresse://kiosk?isIllimited=true")))
              .build();
          infos.add(shortcutOrangeKioskInfo);
        }

        // A false result is only logged; shortcuts left from before stay in place.
        boolean result = shortcutManager.setDynamicShortcuts(infos);

        if (Smartable.log.isDebugEnabled())
        {
          if (result)
          {
            Smartable.log.debug("Dynamic shortcuts has been successfully set");
          }
          else
          {
            Smartable.log.debug("Dynamic shortcuts failed to update");
          }
        }
      }
    }

    AuthenticationActivity_extKt.displayUserInfoInLog();
  }

  /**
   * Does nothing before onFulfillDisplayObjects has set the manager.
   */
  public final void hideKeyboard()
  {
    if (inputMethodManager != null)
    {
      inputMethodManager.hideSoftInputFromWindow(null, 0);
    }

  }

  /**
   * There are three sources, tried in order: intent data that DeepLinkHelper accepts, then a
   * DeepLinkType extra, then a Firebase dynamic-link lookup whose answer comes back later in
   * onSuccess or onFailure.
   */
  public final void handleDeepLink(Intent intent)
  {
    Uri data = intent.getData();
    if (DeepLinkHelper.canHandleDeepLink(data))
    {
      DeepLinkHelper.handleDeepLink(this, data);
    }
    else if (intent.getSerializableExtra("deepLink") != null)
    {
      // A link that DeepLinkHelper handed over to this screen in its extras
      handleDeepLinkRedirection((DeepLinkType) intent.getSerializableExtra("deepLink"), intent.getBooleanExtra("isPremiumKiosk", false));
    }
    else
    {
      getInvitation();
    }
  }

  /**
   * Stores the target so the tab switch below, through replaceFragment, can pass it to the
   * fragment that opens. Profile-type links go to ProfileActivity instead, and the field is
   * cleared first so no later tab switch reuses them. Types with no case keep the field set until
   * the next replaceFragment.
   */
  public final void handleDeepLinkRedirection(final DeepLinkHelper.Companion.DeepLinkType deepLinkHelper, final boolean isPremium)
  {
    if (deepLinkHelper != null)
    {
      this.deepLink = deepLinkHelper;
      switch (deepLinkHelper)
      {
      case MyPurchases:
        bottomNavigationView.setSelectedItemId(EpresseBottomNavigationHelper.library.navigationId);
        break;
      case HomeArticly:
        bottomNavigationView.setSelectedItemId(EpresseBottomNavigationHelper.articly.navigationId);
        break;
      case Preferences:
      case Offers:
      case MyAccount:
      case Subscriptions:
      case CustomizeCategories:
      case Profile:
      case Contact:
        Bundle bundle = new Bundle();
        bundle.putSerializable("deepLink", this.deepLink);
        deepLink = null;
        startActivity(new Intent(this, ProfileActivity.class).putExtras(bundle));
        break;
      case Kiosk:
        // The caller's flag chooses between the premium and the regular kiosk tab.
        bottomNavigationView.setSelectedItemId((isPremium ? EpresseBottomNavigationHelper.premium : EpresseBottomNavigationHelper.kiosk).navigationId);
        break;
      default:
      }
    }
  }

  @Override
  public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData)
  {
    // Skipped when the activity was reopened from recents, so an old dynamic link is not replayed.
    if (Intent_extKt.isNotFromHistory(getIntent()))
    {
      if (pendingDynamicLinkData != null)
      {
        Uri deepLinkUri = pendingDynamicLinkData.getLink();

        final Matcher m = DeepLinkHelper.ISSUE_ID_DEEPLINK_PATTERN.matcher(deepLinkUri.getPath());
        String edNumString = "";
        // Each match overwrites the previous one, so the last match in the path is used; with no
        // match the string stays empty.
        while (m.find())
        {
          edNumString = m.group();
        }
        Uri.Builder evdaRixURI = new Uri.Builder();
        evdaRixURI.scheme("epresse").authority(DeepLinkType.Title.getDeepLinkHost()).path(edNumString);
        if (Smartable.log.isDebugEnabled())
        {
          Smartable.log.debug("Uri builded from dynamic link : " + evdaRixURI.build().toString());
        }
        if (edNumString != null && !edNumString.isEmpty())
        {
          startActivity(new Intent(Intent.ACTION_VIEW, evdaRixURI.build()));
        }
      }
    }
  }

  @Override
  public void onFailure(Exception e)
  {
    // A failed lookup only logs a warning and leaves navigation as it is.
    if (Smartable.log.isWarnEnabled())
    {
      Smartable.log.warn("Connection failed while connecting to Firebase's services");
    }
  }

  public final void getInvitation()
  {
    // Looks up a dynamic link in the activity's current intent; the result arrives asynchronously
    // through this activity's listeners.
    FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
        .addOnSuccessListener(this)
        .addOnFailureListener(this);
  }

  /**
   * Fills the premium navigation item title and icon depending on the user type.
   */
  public final void fillBottomNavigation()
  {
    final UserDatabase userDb = KoinJavaComponent.<UserDatabase> get(UserDatabase.class);
    final UserType userType = userDb.getUserType();

    final Menu menu = bottomNavigationView.getMenu();

    final MenuItem premiumMenuItem = menu.findItem(EpresseBottomNavigationHelper.premium.navigationId);
    // ULYSSES gets the bundled icon and standard tint, a partner gets its cached logo if there is
    // one, and every other type gets the penelope icon. The title comes from PartnerSettings, with
    // the string resource passed in as the fallback.
    if (userType == UserType.ULYSSES)
    {
      premiumIconTintList = ContextCompat.getColorStateList(this, R.color.orange_bottom_bar_state_color);
      premiumMenuItem.setIcon(R.drawable.ic_logo_orange);
      premiumMenuItem.setTitle(PartnerSettings.getPartnerKioskName(getString(R.string.ulysses_kiosk)));
    }
    else if (userType == UserType.PREMIUM_PARTNER)
    {
      StateListDrawable dynamicLogoDrawable = EpresseApplication.PERSISTENT_CACHE_IMAGE_INSTRUCTIONS.getPartnerTabbarLogoDrawable(this);
      if (dynamicLogoDrawable != null)
      {
        // The tint is cleared both in the field and on the bar right away, so the multicolour logo
        // is not tinted. In the other branches the new tint takes effect at the next tab
        // selection.
        premiumIconTintList = null;
        bottomNavigationView.setItemIconTintList(null);
        premiumMenuItem.setIcon(dynamicLogoDrawable);
      }
      else
      {
        premiumIconTintList = ContextCompat.getColorStateList(this, R.color.orange_bottom_bar_state_color);
        premiumMenuItem.setIcon(R.drawable.ic_penelope);
      }

      premiumMenuItem.setTitle(PartnerSettings.getPartnerKioskName(getString(R.string.penelope_kiosk)));
    }
    else
    {
      premiumIconTintList = ContextCompat.getColorStateList(this, R.color.orange_bottom_bar_state_color);
      premiumMenuItem.setIcon(R.drawable.ic_penelope);
      premiumMenuItem.setTitle(PartnerSettings.getPartnerKioskName(getString(R.string.penelope_kiosk)));
    }
  }

  public final void replaceFragment(final FragmentManager fragMgr, final int fragmentIdToLoad)
  {
    // Resolves the id to a cached or newly created root fragment; an id it cannot map gives null,
    // which the overload below treats like the visible fragment.
    replaceFragment(fragMgr, EpresseBottomNavigationHelper.getFragmentForId(fragmentIdToLoad));
  }

  public final void replaceFragment(final FragmentManager fragMgr, final Fragment newFragment)
  {
    Fragment visibleFragment = fragMgr.findFragmentById(R.id.fragmentContainer);
    // No transaction happens when there is nothing new to show. A pending deep link is then
    // broadcast to the visible fragment, addressed by its identity hash; otherwise an articles
    // fragment is reset to its start page.
    if (newFragment == null || visibleFragment != null && newFragment.equals(visibleFragment))
    {
      if (deepLink != null)
      {
        Intent intentAction = new Intent("handleDeepLinkInFragment").putExtra("deepLink", deepLink);
        if (visibleFragment != null)
        {
          intentAction.addCategory(String.valueOf(System.identityHashCode(visibleFragment)));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentAction);
      }
      else if (newFragment instanceof HomeArticlyFragment)
      {
        HomeArticlyFragment articlyFragment = (HomeArticlyFragment) newFragment;
        articlyFragment.resetToStartPage();
      }
    }
    else
    {
      // A reused fragment keeps its old arguments. A pending link is merged into a copy of them,
      // and a stale "deepLink" is removed so the fragment does not replay an earlier link.
      Bundle bundle = newFragment.getArguments();
      if (deepLink != null)
      {
        Bundle newBundle = new Bundle();
        if (bundle != null)
        {
          newBundle.putAll(bundle);
        }
        newBundle.putSerializable("deepLink", deepLink);
        newFragment.setArguments(newBundle);
      }
      else if (bundle != null)
      {
        bundle.remove("deepLink");
      }

      fragMgr.beginTransaction()
          .add(R.id.fragmentContainer, newFragment)
          .addToBackStack("backStackRootTag")
          .commit();
    }

    // Both paths open any pending redirection and then clear deepLink, so one link is applied at
    // most once.
    handleRedirectionContent();
    deepLink = null;
  }

  /**
   * Opens the stored URI once and clears it, so repeated resumes or tab switches do not open it
   * again.
   */
  public final void handleRedirectionContent()
  {
    if (redirectionContent != null)
    {
      DeepLinkHelper.handleDeepLink(this, redirectionContent);
      redirectionContent = null;
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The bar is shown again in case a screen hid it before the activity was paused.
    bottomNavigationView.setVisibility(View.VISIBLE);

    handleRedirectionContent();

    final UserDatabase userDb = KoinJavaComponent.<UserDatabase> get(UserDatabase.class);
    boolean isUserLoggedIn = userDb.isUserLoggedIn();

    // A logged-out user sees the EULA popup on the first resume of this instance; the kept
    // reference stops it from showing again.
    if (!isUserLoggedIn && alertDialog == null)
    {
      alertDialog = MainActivity_extKt.displayEULAPopup(MainActivity.this);
    }
  }

  /**
   * Each constant ties a bottom-bar menu id to a tab, and its ordinal is the key in the
   * root-fragment cache.
   */
  public enum EpresseBottomNavigationHelper
  {
    kiosk(R.id.navigation_kiosk),
    articly(R.id.navigation_articly),
    premium(R.id.navigation_kiosk_premium),
    library(R.id.navigation_library),
    search(R.id.navigation_search);

    public final int navigationId;

    EpresseBottomNavigationHelper(int navigationId)
    {
      this.navigationId = navigationId;
    }

    /**
     * Static and shared by all instances until onDestroy clears it. It holds at most one fragment,
     * because it is cleared before each put, and nothing is stored on low-memory devices.
     */
    public static final SparseArray<Fragment> rootFragments = new SparseArray<>();

    /**
     * The library tab gets a new fragment each time and never uses the cache. Other tabs reuse the
     * cached fragment unless it is detached. An unknown id looks up the kiosk slot, because
     * getItemFromNavigationId falls back to kiosk. Example: going from premium to kiosk misses the
     * cache, builds a kiosk fragment, and replaces the cached premium one.
     */
    public static Fragment getFragmentForId(int itemId)
    {
      Fragment bundleFragment;
      if (itemId == R.id.navigation_library)
      {
        bundleFragment = new EneideMyPurchasesFragment();
      }
      else
      {
        bundleFragment = rootFragments.get(getItemFromNavigationId(itemId).ordinal());
      }
      if (bundleFragment != null && !bundleFragment.isDetached())
      {
        return bundleFragment;
      }
      else
      {
        bundleFragment = null;
        Bundle bundle = new Bundle();
        int key = -1;
        if (itemId == R.id.navigation_library)
        {
          bundleFragment = new EneideMyPurchasesFragment();
          key = EpresseBottomNavigationHelper.library.ordinal();
        }
        else if (itemId == R.id.navigation_kiosk)
        {
          bundleFragment = new EneideKioskFragment();
          key = EpresseBottomNavigationHelper.kiosk.ordinal();
        }
        else if (itemId == R.id.navigation_kiosk_premium)
        {
          bundleFragment = new EneideKioskFragment();
          // Both kiosk tabs share one fragment class; this argument marks the premium one.
          bundle.putSerializable("isPremiumKiosk", Boolean.TRUE);
          bundleFragment.setArguments(bundle);
          key = EpresseBottomNavigationHelper.premium.ordinal();
        }
        else if (itemId == R.id.navigation_search)
        {
          bundleFragment = new EneideSearchFragment();
          key = EpresseBottomNavigationHelper.search.ordinal();
        }
        else if (itemId == R.id.navigation_articly)
        {
          bundleFragment = new HomeArticlyFragment();
          key = EpresseBottomNavigationHelper.articly.ordinal();
        }
        // Only a recognised id updates the cache; an unknown id returns null and leaves the cache
        // untouched.
        if (key != -1)
        {
          rootFragments.clear();
          if (!EpresseApplication.getApplicationConstants().isLowMemoryDevice)
          {
            rootFragments.put(key, bundleFragment);
          }
        }
        return bundleFragment;
      }
    }

    public static EpresseBottomNavigationHelper getItemFromNavigationId(int itemId)
    {
      // Any id not listed, including the kiosk id, maps to kiosk.
      switch (itemId)
      {

      case R.id.navigation_articly:
        return EpresseBottomNavigationHelper.articly;
      case R.id.navigation_kiosk_premium:
        return EpresseBottomNavigationHelper.premium;
      case R.id.navigation_library:
        return EpresseBottomNavigationHelper.library;
      case R.id.navigation_search:
        return EpresseBottomNavigationHelper.search;
      case R.id.navigation_kiosk:
      default:
        return EpresseBottomNavigationHelper.kiosk;
      }
    }

    public static void onDestroy()
    {
      rootFragments.clear();
    }
  }

  /**
   * Hides the keyboard and clears error-state fragments before popping. With keepRootFragment the
   * root entry stays and only the screens above it go; without it the root entry is popped as
   * well. Nothing is popped once the activity is finishing.
   */
  public final void clearBackStack(final FragmentManager fragMgr, boolean keepRootFragment)
  {
    hideSearchView();
    clearFragmentInErrorState();

    if (!isFinishing())
    {
      fragMgr.popBackStackImmediate("backStackRootTag", keepRootFragment ? 0 : FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Runs on every creation, but checkInstallReferrer returns at once after one successful read.
    checkInstallReferrer();
  }

  public void checkInstallReferrer()
  {
    // getPreferences uses a file private to this activity, so the flag is not shared with other
    // screens.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    boolean hasChecked = preferences.getBoolean(prefKey, false);
    if (hasChecked)
    {
      return;
    }

    final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
    // The client is connected through SmartCommands, and its callback arrives on the listener
    // below.
    SmartCommands.execute(() -> getInstallReferrerFromClient(referrerClient));
  }

  public void getInstallReferrerFromClient(final InstallReferrerClient referrerClient)
  {
    referrerClient.startConnection(new InstallReferrerStateListener()
    {
      @Override
      public void onInstallReferrerSetupFinished(int responseCode)
      {
        switch (responseCode)
        {
        // Only the OK path reads the referrer, forwards it, sets the preference flag and ends the
        // connection. Any other response code leaves the flag unset, so the next creation tries
        // again.
        case InstallReferrerClient.InstallReferrerResponse.OK:
          // Connection established

          ReferrerDetails response = null;
          try
          {
            response = referrerClient.getInstallReferrer();
          }
          catch (RemoteException e)
          {
            e.printStackTrace();
            // Returning here skips saving the flag, so a failed read is retried on the next
            // launch.
            return;
          }
          String referrerUrl = response.getInstallReferrer();
          trackInstallReferrerforGTM(referrerUrl);

          // Save preference to avoid checking the install referrer again
          getPreferences(Context.MODE_PRIVATE).edit().putBoolean(prefKey, true).commit();

          referrerClient.endConnection();

          break;
        default:
          // do nothing
        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
          // API not available on the current Play Store app
        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
          // Connection couldn't be established
        }
      }

      @Override
      public void onInstallReferrerServiceDisconnected()
      {
      }
    });
  }

  public final void trackInstallReferrerforGTM(final String referrerUrl)
  {
    // Posted to the main thread, and the Tag Manager receiver is given a campaign intent directly,
    // with the referrer under the "referrer" extra and the Play Store's INSTALL_REFERRER action,
    // as if the system had sent it.
    final Handler handler = new Handler(getMainLooper());
    handler.post(() -> {
      CampaignTrackingReceiver receiver = new InstallReferrerReceiver();
      Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
      intent.putExtra("referrer", referrerUrl);
      receiver.onReceive(getApplicationContext(), intent);
    });
  }

}

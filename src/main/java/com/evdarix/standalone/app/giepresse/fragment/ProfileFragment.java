/*
 * Shows the profile menu screen. Each retrieval reloads the stored identifiers and, when they are
 * valid, fetches the remote user record. notifyView then fills the header with a name and email, a
 * login prompt or an invitation to subscribe. Each menu click becomes one of three things: a local
 * "openProfileFragmentAction" broadcast naming the fragment the host should open, a launch of the
 * authentication activity, or an external intent for email or store rating. A broadcast listener
 * refetches the user, bypassing the cache, when identifiers change. It also maps deep links onto
 * the same click handling. The root view stays invisible until onSynchronizeDisplayObjects reveals
 * it.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evdarix.standalone.app.giepresse.AuthenticationActivity;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.app.DeepLinkHelper;
import com.evdarix.standalone.app.giepresse.app.DownloadInterceptor;
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender;
import com.evdarix.standalone.app.giepresse.app.EpresseFragmentAggregate;
import com.evdarix.standalone.app.giepresse.app.TokenKind;
import com.evdarix.standalone.app.giepresse.bo.epresse.User;
import com.evdarix.standalone.app.giepresse.bo.epresse.User_extKt;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.service.DownloadService;
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.ws.WebServiceClient;

import fr.epresse.android.R;

import java.util.List;
import java.util.Locale;

import org.koin.java.KoinJavaComponent;

/**
 * The layout comes from this annotation, which is why onCreateView only looks up child views in
 * what the superclass inflates.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.profile_fragment)
@AppPublics.SendLoadingIntentAnnotation
public class ProfileFragment
    extends SimpleEpresseFragment
    implements android.view.View.OnClickListener, AppPublics.BroadcastListenersProvider, DownloadInterceptor.DownloadAwareScreen,
    EpresseAnalyticsSender.AsyncAnalyticsRetriever
{

  /**
   * Remote user record, read by notifyView; null when identifiers are missing or invalid, or when
   * the fetch failed.
   */
  public User.UserResponseValue user;

  /**
   * Only used to adjust its percentage width on non-smartphone devices in onConfigurationChanged.
   */
  public ViewGroup content;

  public ImageButton closeButton;

  public Button myAccountButton;

  public View contact;

  public View moreOptions;

  public View creditAndSubscribe;

  public View customization;

  public View offer;

  public View rankApp;

  public View cgvu;

  public View privacyPolicy;

  public View faq;

  public TextView title;

  public TextView subtitle;

  public TextView version;

  /**
   * Locally stored identifiers, reloaded on every retrieval; valid identifiers are required for my
   * account, subscriptions and customization, and otherwise those entries send the user to
   * authentication.
   */
  public com.evdarix.standalone.app.giepresse.db.User userIdentifiers;

  /**
   * Starts true so the first load may use the cache; the identifier-change broadcast sets it to
   * false, and nothing shown sets it back, so later loads bypass the cache.
   */
  public boolean fromCache = true;

  /**
   * Root view kept so onSynchronizeDisplayObjects can make it visible once data is displayed.
   */
  public View view;

  /**
   * The listener accepts two kinds of intents: identifier-change tokens from the token keeper and
   * "handleDeepLinkInFragment" intents.
   */
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {

      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        EpresseApplication.getTokenKeeper().appendTo(intentFilter, new TokenKind[]{TokenKind.UserIdentifiers});
        intentFilter.addAction("handleDeepLinkInFragment");
        // An intent carrying a category with another instance's identity hash will not match, so a
        // sender can aim a deep link at one particular fragment instance.
        intentFilter.addCategory(String.valueOf(System.identityHashCode(ProfileFragment.this)));
        return intentFilter;
      }

      public void onReceive(Intent intent)
      {
        // The token check runs first, so an intent matching both kinds is treated as an identifier
        // change.
        if (EpresseApplication.getTokenKeeper().belongsTo(intent, new TokenKind[]{TokenKind.UserIdentifiers}))
        {
          if (Smartable.log.isDebugEnabled())
          {
            Smartable.log.debug("Received an intent due to user identifiers change !");
          }
          // The user must now be fetched without using the cache
          fromCache = false;
          // notifyView runs once the refresh completes, so the header reflects the newly fetched
          // user.
          refreshBusinessObjectsAndDisplay(true, new Runnable()
          {
            @Override
            public void run()
            {
              notifyView();
            }
          }, true);
          // Tell the download service that the user has changed
          getActivity().startService(new Intent(getActivity(), DownloadService.class).setAction("userChanged"));
        }
        else if ("handleDeepLinkInFragment".equals(intent.getAction()))
        {
          // A missing "deepLink" extra yields null, which handleProfileDeepLink ignores.
          DeepLinkHelper.Companion.DeepLinkType deepLinkType = (DeepLinkHelper.Companion.DeepLinkType) intent.getSerializableExtra("deepLink");
          handleProfileDeepLink(deepLinkType);
        }
      }
    };
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    view = super.onCreateView(inflater, container, savedInstanceState);
    // Hidden until onSynchronizeDisplayObjects, so the header is never seen before it has been
    // filled.
    view.setVisibility(View.INVISIBLE);
    content = view.findViewById(R.id.content);
    myAccountButton = (Button) view.findViewById(R.id.myAccountButton);
    closeButton = (ImageButton) view.findViewById(R.id.closeButton);
    version = (TextView) view.findViewById(R.id.version);
    title = (TextView) view.findViewById(R.id.title);
    subtitle = (TextView) view.findViewById(R.id.subtitle);
    contact = view.findViewById(R.id.contact);
    moreOptions = view.findViewById(R.id.more_options);
    customization = view.findViewById(R.id.personal);
    offer = view.findViewById(R.id.offer);
    creditAndSubscribe = view.findViewById(R.id.credit_subscribe);
    rankApp = view.findViewById(R.id.rank_app);
    faq = view.findViewById(R.id.faq);
    cgvu = view.findViewById(R.id.cgvu);
    privacyPolicy = view.findViewById(R.id.privacyPolicy);

    // Every entry shares this fragment as listener; onClick tells them apart by reference.
    cgvu.setOnClickListener(this);
    privacyPolicy.setOnClickListener(this);
    faq.setOnClickListener(this);
    rankApp.setOnClickListener(this);
    myAccountButton.setOnClickListener(this);
    closeButton.setOnClickListener(this);
    contact.setOnClickListener(this);
    offer.setOnClickListener(this);
    moreOptions.setOnClickListener(this);
    creditAndSubscribe.setOnClickListener(this);
    customization.setOnClickListener(this);

    return view;
  }

  @Override
  public boolean surviveOnConfigurationChanged()
  {
    return true;
  }

  @Override
  public String getAnalyticsScreenName()
  {
    return EpresseApplication.AnalyticsScreenName.accueil_profil_menu.name();
  }

  @Override
  public Bundle getAnalyticsExtraInfo()
  {
    final Bundle bundle = new Bundle();
    // "authentified" is true only when a stored user exists and its identifiers are valid.
    final com.evdarix.standalone.app.giepresse.db.User user = KoinJavaComponent.<UserDatabase>get(UserDatabase.class).getUser();
    boolean isIdentified = false;
    if (user != null)
    {
      isIdentified = user.hasValidIdentifiers();
    }
    bundle.putBoolean("authentified", isIdentified);
    return bundle;
  }

  /**
   * Null is ignored. Preferences opens the settings fragment directly. The other handled types
   * replay the matching click, so the same login gating applies. Enum values not listed do
   * nothing.
   */
  public final void handleProfileDeepLink(DeepLinkHelper.Companion.DeepLinkType deepLinkType)
  {
    if (deepLinkType != null)
    {
      switch (deepLinkType)
      {
        case Preferences:
          final Intent action = new Intent("openProfileFragmentAction").putExtra("fragmentClassName", SettingsFragment.class.getName());
          LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(action);
          break;

        case Offers:
          onClick(offer);
          break;

        case Contact:
          onClick(contact);
          break;

        case MyAccount:
          onClick(myAccountButton);
          break;

        case Subscriptions:
          onClick(creditAndSubscribe);
          break;

        case CustomizeCategories:
          onClick(customization);
          break;
      }
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();
    // The header is filled before any deep link in the arguments is handled, so the screen is
    // consistent underneath whatever the link opens.
    notifyView();

    Bundle extras = getArguments();
    if (extras != null)
    {

      // The arguments are not cleared here, so the same deep link is handled each time this method
      // runs.
      handleProfileDeepLink((DeepLinkHelper.Companion.DeepLinkType) extras.getSerializable("deepLink"));
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Refreshes the header on every resume, for example when returning from the authentication
    // activity.
    notifyView();
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    // The version label is built from a fixed version string rather than read from the package.
    final String name = getString(R.string.about_version, "6.9.2-135");
    this.version.setText(name);
    view.setVisibility(View.VISIBLE);
  }

  @Override
  public void onRetrieveBusinessObjectsCustom()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Identifiers are reread on every retrieval, so a sign-in or sign-out made elsewhere is picked
    // up on the next one.
    userIdentifiers = KoinJavaComponent.<UserDatabase>get(UserDatabase.class).getUser();
    if (this.userIdentifiers != null && this.userIdentifiers.hasValidIdentifiers())
    {
      try
      {
        // The fromCache flag decides whether a cached record may be returned.
        user = WebServicesWrapper.getEpresseServicesInstance().getUser(fromCache, userIdentifiers.getEpresseId());
      }
      catch (Values.CacheException e)
      {
        // On a cache or call failure the user is cleared and the error reported, so notifyView
        // falls into its login-prompt branch while the identifiers stay valid.
        user = null;
        ((EpresseApplication.EpresseExceptionHandler) ActivityController.getInstance().getExceptionHandler()).reportIssueIfNecessary(true, e);
      }
      catch (WebServiceClient.CallException e)
      {
        user = null;
        ((EpresseApplication.EpresseExceptionHandler) ActivityController.getInstance().getExceptionHandler()).reportIssueIfNecessary(true, e);
      }
    }
    else
    {
      user = null;
    }
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // Fix the content width according to the resources
    if (!EpresseApplication.getApplicationConstants().isSmartphone)
    {
      // The null check covers configuration changes arriving before onCreateView has set the
      // field.
      if (content != null)
      {
        final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) content.getLayoutParams();

        final TypedValue value = new TypedValue();
        getResources().getValue(R.integer.ordering_options_percent, value, true);
        params.matchConstraintPercentWidth = value.getFloat();

        content.setLayoutParams(params);
      }
    }
  }

  /**
   * Dispatches by view identity. A view that matches none of the fields, including those passed in
   * by handleProfileDeepLink, is ignored.
   */
  public void onClick(View clickedView)
  {
    if (clickedView == myAccountButton)
    {
      // With valid identifiers, the host is asked to open a web view in my-account mode, with the
      // action passed inside "bundleExtra". Otherwise the authentication activity starts.
      if (userIdentifiers != null && userIdentifiers.hasValidIdentifiers())
      {
        Bundle extras = new Bundle();
        extras.putSerializable("webviewAction",
            WebViewFragment.WebViewAction.MyAccountAction);
        final Intent action = new Intent("openProfileFragmentAction")
            .putExtra("fragmentClassName", WebViewFragment.class.getName())
            .putExtra("bundleExtra", extras);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(action);
      }
      else
      {
        startActivity(new Intent(getActivity(), AuthenticationActivity.class));
      }
    }
    else if (clickedView == closeButton)
    {
      final Activity activity = getActivity();
      // Closing finishes the host activity, but only if it exists and is not already finishing.
      if (activity != null && !activity.isFinishing())
      {
        activity.finish();
      }
    }
    else if (clickedView == creditAndSubscribe)
    {
      if (userIdentifiers != null && userIdentifiers.hasValidIdentifiers())
      {
        Bundle extras = new Bundle();
        extras.putSerializable("webviewAction",
            WebViewFragment.WebViewAction.CreditAndSubscriptionAction);
        final Intent action = new Intent("openProfileFragmentAction")
            .putExtra("fragmentClassName", WebViewFragment.class.getName())
            .putExtra("bundleExtra", extras);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(action);
      }
      else
      {
        startActivity(new Intent(getActivity(), AuthenticationActivity.class));
      }
    }
    else if (clickedView == contact)
    {
      Bundle bundle = new Bundle();
      bundle.putString("type", "contact");
      // The analytics event is logged before the chooser opens, so it counts attempts even when no
      // email app exists.
      EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.profil_envoi_email.name(), bundle);

      handleContactEmail(getActivity(), getAggregate(), userIdentifiers, R.string.contact_contact_subject);
    }
    else if (clickedView == rankApp)
    {
      handleRankApp();
    }
    else if (clickedView == offer)
    {
      // Offers, terms, privacy policy and FAQ need no identifiers; each only changes the web view
      // action sent to the host.
      Bundle extras = new Bundle();
      extras.putSerializable("webviewAction", WebViewFragment.WebViewAction.OffersAction);
      final Intent action = new Intent("openProfileFragmentAction")
          .putExtra("fragmentClassName", WebViewFragment.class.getName())
          .putExtra("bundleExtra", extras);
      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(action);
    }
    else if (clickedView == moreOptions)
    {
      final Intent action = new Intent("openProfileFragmentAction")
          .putExtra("fragmentClassName", SettingsMoreOptionsFragment.class.getName());
      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(action);
    }
    else if (clickedView == customization)
    {
      if (userIdentifiers != null && userIdentifiers.hasValidIdentifiers())
      {
        // Customization is gated like my account: without valid identifiers the user is sent to
        // authentication instead.
        final Intent action = new Intent("openProfileFragmentAction").putExtra("fragmentClassName", CustomisationFragment.class.getName());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(action);
      }
      else
      {
        startActivity(new Intent(getActivity(), AuthenticationActivity.class));
      }
    }
    else if (clickedView == cgvu)
    {
      Bundle extras = new Bundle();
      extras.putSerializable("webviewAction", WebViewFragment.WebViewAction.CGVU);
      final Intent action = new Intent("openProfileFragmentAction")
          .putExtra("fragmentClassName", WebViewFragment.class.getName())
          .putExtra("bundleExtra", extras);
      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(action);
    }
    else if (clickedView == privacyPolicy)
    {
      Bundle extras = new Bundle();
      extras.putSerializable("webviewAction", WebViewFragment.WebViewAction.PrivacyPolicy);
      final Intent action = new Intent("openProfileFragmentAction")
          .putExtra("fragmentClassName", WebViewFragment.class.getName())
          .putExtra("bundleExtra", extras);
      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(action);
    }
    else if (clickedView == faq)
    {
      Bundle extras = new Bundle();
      extras.putSerializable("webviewAction", WebViewFragment.WebViewAction.FAQ);
      final Intent action = new Intent("openProfileFragmentAction")
          .putExtra("fragmentClassName", WebViewFragment.class.getName())
          .putExtra("bundleExtra", extras);
      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(action);
    }
  }

  /**
   * Logs the rating event, then opens the store listing. The market-scheme intent is used when it
   * resolves to a store package, and the web URL otherwise. Nothing opens when the activity is
   * gone or finishing, though the event is still logged.
   */
  public final void handleRankApp()
  {
    EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.profil_noter_application.name(), null);

    final Activity activity = getActivity();
    if (activity != null && !activity.isFinishing())
    {

      final Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=fr.epresse.android"));

      final Intent urlIntent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=fr.epresse.android"));

      // If several apps handle the market scheme with no default, resolution returns the system
      // chooser rather than a store, so this is false and the web URL is used.
      boolean isPlayStoreInstalled = isPlayStoreInstalled(deepLinkIntent);
      if (!isPlayStoreInstalled)
      {
        // Still try to reach the play store with the url.
        activity.startActivity(urlIntent);
      }
      else
      {
        activity.startActivity(deepLinkIntent);
      }
    }

  }

  /**
   * With an intent, checks whether its default handler belongs to one of the two store package
   * names. With a null intent, scans the installed packages for either name. Returns false when
   * the activity is missing or finishing.
   */
  public final boolean isPlayStoreInstalled(Intent intent)
  {
    Activity activity = getActivity();
    if (activity != null && !activity.isFinishing())
    {
      final PackageManager packageManager = activity.getPackageManager();
      if (intent == null)
      {
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfos)
        {
          if (packageInfo.packageName.equals("com.google.market") || packageInfo.packageName.equals("com.android.vending"))
          {
            return true;
          }
        }
      }
      else
      {
        // MATCH_DEFAULT_ONLY limits resolution to activities that accept the default category, as
        // startActivity does.
        final ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && ("com.google.market".equals(resolveInfo.activityInfo.packageName)
            || "com.android.vending".equals(resolveInfo.activityInfo.packageName)))
        {
          return true;
        }

      }
      return false;
    }

    return false;
  }

  /**
   * Three header states: valid identifiers with a fetched user show name and email; valid
   * identifiers without a user show a login prompt; no valid identifiers show subscribe prompts.
   * Only the first state sends user properties to analytics.
   */
  public final void notifyView()
  {
    if (userIdentifiers != null && userIdentifiers.hasValidIdentifiers())
    {
      Activity activity = getActivity();
      // The early return guards only the identified branch. The not-identified branch below sets
      // texts without checking the activity.
      if (activity == null || activity.isFinishing())
      {
        return;
      }
      // Enable click events on the menu entries
      offer.setClickable(true);
      creditAndSubscribe.setClickable(true);
      customization.setClickable(true);

      myAccountButton.setText(getString(R.string.profile_my_profile));
      // A response whose users field is null is treated like a failed fetch.
      if (user != null && user.users != null)
      {
        final String name = User_extKt.getFullName(user.users);
        // Example: an empty full name puts the email in the title and hides the subtitle, which
        // the not-identified branch makes visible again.
        if (!TextUtils.isEmpty(name))
        {
          title.setText(name);
          subtitle.setText(user.users.email);
        }
        else
        {
          title.setText(user.users.email);
          subtitle.setVisibility(View.GONE);
        }

        // User properties carry the email and an identified flag, and are sent each time the
        // identified header is shown.
        final Bundle params = new Bundle();
        params.putString(EpresseApplication.FirebaseUserAttributesName.userEmail.name(), user.users.email);

        // The user has valid identifiers, hence he is flagged as identified
        params.putBoolean(EpresseApplication.FirebaseUserAttributesName.identifie.name(), true);

        EpresseApplication.getEpresseAnalyticsSender().logUserProperties(activity, params);
      }
      else
      {
        title.setText(getString(R.string.menu_my_account_login));
        // The subtitle text is cleared but its visibility is left as it was, so it can stay hidden
        // from an earlier empty-name display.
        subtitle.setText("");
      }
    }
    else
    {
      title.setText(getString(R.string.profile_no_subscribed_yet));
      subtitle.setText(getString(R.string.profile_access_epresse_content));
      // Undoes the GONE set by the empty-name branch, which would otherwise hide this prompt.
      subtitle.setVisibility(View.VISIBLE);

      myAccountButton.setText(getString(R.string.profile_subscribe));
    }
  }

  /**
   * Static so other screens can reuse it. The "message/rfc822" type narrows the chooser to
   * email-capable apps, no recipient is set, and a toast is shown when no app can handle the
   * intent.
   */
  public static void handleShareAppEmail(Activity activity)
  {
    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_subject));
    emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_message));
    try
    {
      activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_email_chooser_title)));
    }
    catch (android.content.ActivityNotFoundException ex)
    {
      Toast.makeText(activity, R.string.email_unable_to_send, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Static helper shared with other screens; the aggregate must be non-null because it supplies
   * the network type.
   */
  public static void handleContactEmail(Activity activity, EpresseFragmentAggregate aggregate, com
      .evdarix
      .standalone.app.giepresse.db.User userIdentifiers, final int contactSubjectResId)
  {
    final String manufacturer = Build.MODEL;
    final String version = Build.VERSION.RELEASE;
    final Locale locale = activity.getResources().getConfiguration().locale;
    final String language = locale.getDisplayLanguage();
    final String country = locale.getDisplayCountry();
    final String network = aggregate.getConnectivityNetworkType();
    final String name;
    final String number;
    // Example: an identifier "ab-12" gives name "ab-12" and number "ab12". Without valid
    // identifiers, both are the localized not-logged text.
    if (userIdentifiers != null && userIdentifiers.hasValidIdentifiers())
    {
      name = userIdentifiers.getEpresseId();
      number = userIdentifiers.getEpresseId().replace("-", "");
    }
    else
    {
      name = activity.getString(R.string.contact_not_logged);
      number = name;
    }
    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("message/rfc822");
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.contact_email)});
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(contactSubjectResId));
    // The arguments fill the placeholders of the contact_body resource in order, so adding or
    // reordering one means editing that resource as well.
    emailIntent.putExtra(
        Intent.EXTRA_TEXT, activity
            .getString(R.string.contact_body, name, number, manufacturer, version, "6.9.2-135", language, country, network));
    try
    {
      activity
          .startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_email_chooser_title)));
    }
    catch (android.content.ActivityNotFoundException ex)
    {
      // Without an email-capable app, the user gets a toast instead of a crash.
      Toast.makeText(activity, R.string.email_unable_to_send, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Nothing to do after retrieval; display happens in onFulfillDisplayObjects and notifyView.
   */
  @Override
  public void onRetrieveBusinessObjectsDone()
  {
  }

}

/*
 * Offers three sign-in buttons and starts a different flow for each. The google button runs Google
 * Sign-In through a GoogleApiClient built in onFulfillDisplayObjects. On success, a guarded
 * command trades the account for a connection URL through the sso web service, opens that URL in
 * WebViewActivity and finishes the host activity. The windows and yahoo buttons skip that exchange
 * and open a subscription URI from resources with the device's ANDROID_ID appended. Every launch
 * logs an analytics event naming the chosen type, and the isModalSignin flag read in onCreateView
 * is forwarded to each WebViewActivity.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.WebViewActivity;
import com.evdarix.standalone.app.giepresse.bo.epresse.Connexion;
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import fr.epresse.android.R;

@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@AppPublics.SendLoadingIntentAnnotation
@ActivityAnnotations.FragmentAnnotation(homeAsBack = true, layoutIdentifier = R.layout.more_options_fragment)
public class MoreOptionsFragment
    extends SimpleEpresseFragment
    implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener
{

  /**
   * Assigned in onCreateView; onClick tells the buttons apart by comparing the clicked view
   * against these references.
   */
  public View google;

  public View windows;

  public View yahoo;

  /**
   * Static so getGoogleApiClient can hand it out without an instance; each onFulfillDisplayObjects
   * call replaces it, so it holds the client built most recently.
   */
  public static GoogleApiClient googleApiClient;

  /**
   * Copied from the host activity's intent extra of the same name, false when the extra is absent,
   * and passed unchanged to every WebViewActivity started here.
   */
  public boolean isModalSignin;

  /**
   * Returns null until some instance has run onFulfillDisplayObjects.
   */
  public static GoogleApiClient getGoogleApiClient()
  {
    return googleApiClient;
  }

  public MoreOptionsFragment()
  {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // 9001 is the request code given to startActivityForResult in onClick, so only the Google
    // sign-in result is handled here.
    if (requestCode == 9001)
    {
      final GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      if (result.isSuccess())
      {
        final GoogleSignInAccount account = result.getSignInAccount();
        // The account is captured as a final local so the guarded command can read it when it
        // runs.
        SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getContext())
        {
          @Override
          public void runGuarded()
              throws Exception
          {
            final Activity activity = MoreOptionsFragment.this.getActivity();
            // The command may run after the fragment lost its activity or while it is closing; the
            // identifier lookup, startActivity and finish below all need a live activity.
            if (activity == null || activity.isFinishing())
            {
              return;
            }
            final String selfDeviceIdentifier = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Sends the account id, email, given and family names, an empty string and the
            // ANDROID_ID; the returned Connexion's url becomes the web view's "uri" extra.
            final Connexion connexion = WebServicesWrapper.getEpresseServicesInstance().sso("android-2017", "google", account.getId(), account.getEmail(), account.getGivenName(), account.getFamilyName(), "", selfDeviceIdentifier);
            MoreOptionsFragment.this.startActivity(new Intent(activity, WebViewActivity.class).putExtra("uri", connexion.url).putExtra("isModalSignin", isModalSignin));
            // Finishing removes the options screen from the back stack once the web view is
            // started.
            activity.finish();
          }
        });
      }
      else
      {
        // A failed or cancelled sign-in logs the failure event with no extra bundle and shows a
        // short toast.
        EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.connexion_echec.name(), null);
        Toast.makeText(getContext(), R.string.sso_error_message, Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final View rootView = super.onCreateView(inflater, container, savedInstanceState);
    google = rootView.findViewById(R.id.google);
    yahoo = rootView.findViewById(R.id.yahoo);
    windows = rootView.findViewById(R.id.windows);
    google.setOnClickListener(this);
    yahoo.setOnClickListener(this);
    windows.setOnClickListener(this);
    isModalSignin = getActivity().getIntent().getBooleanExtra("isModalSignin", false);
    return rootView;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();
    // Configure sign-in to request the user's ID, email address, and basic
    // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
    final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
    // enableAutoManage ties the client's connection to the activity's lifecycle and sends
    // unresolved connection errors to this fragment's onConnectionFailed.
    googleApiClient = new GoogleApiClient.Builder(getActivity()).enableAutoManage(getActivity(), this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
  }

  @Override
  public void onClick(View view)
  {
    // One bundle carries the "type" label for the launch event; a click on any other view does
    // nothing.
    final Bundle bundle = new Bundle();
    if (google == view)
    {
      bundle.putString("type", "Google");
      EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.connexion_lancement.name(), bundle);
      // The result comes back to onActivityResult under request code 9001, so googleApiClient must
      // already be built when google is clicked.
      final Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
      startActivityForResult(signInIntent, 9001);
    }
    else if (view == windows)
    {
      bundle.putString("type", "Windows");
      EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.connexion_lancement.name(), bundle);
      // The query parameter is joined with "&", so the resource URI is expected to already carry a
      // query string.
      startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("uri", getResources().getString(R.string.windowsSubscriptionUri) + "&vendor_id_android=" + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID)).putExtra(
          "isModalSignin", isModalSignin));
    }
    else if (view == yahoo)
    {
      bundle.putString("type", "Yahoo");
      EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.connexion_lancement.name(), bundle);
      // Same flow as the windows branch, using the yahoo URI resource.
      startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("uri", getResources().getString(R.string.yahooSubscriptionUri) + "&vendor_id_android=" + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID)).putExtra(
          "isModalSignin", isModalSignin));
    }
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult)
  {
  }

  @Override
  public void onRetrieveBusinessObjectsCustom()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Nothing to do
  }

  @Override
  public void onRetrieveBusinessObjectsDone()
  {
    // Nothing to do
  }

}

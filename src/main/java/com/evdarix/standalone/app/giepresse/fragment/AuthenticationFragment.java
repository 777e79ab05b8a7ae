/*
 * Presents the sign-in choices and sends each one to a web view screen. The Facebook path runs the
 * SDK login, fetches the profile with a Graph "me" request, passes it to the sso web service
 * inside a guarded command, and opens the URL that comes back. The mail and orange buttons open
 * the web view directly. Every screen started here carries the isModalSignin flag read from the
 * hosting activity's intent. A broadcast listener waits for the final-identification token and,
 * once a user is logged in, tells the download service the user changed and closes the activity.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.MoreOptionsActivity;
import com.evdarix.standalone.app.giepresse.WebViewActivity;
import com.evdarix.standalone.app.giepresse.app.DownloadInterceptor;
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender;
import com.evdarix.standalone.app.giepresse.app.EpresseFragmentAggregate;
import com.evdarix.standalone.app.giepresse.app.TokenKind;
import com.evdarix.standalone.app.giepresse.bo.epresse.Connexion;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.service.DownloadService;
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import fr.epresse.android.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

@AppPublics.SendLoadingIntentAnnotation
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.authentication_fragment, homeAsBack = true)
public class AuthenticationFragment
    extends SimpleEpresseFragment
    implements View.OnClickListener, DownloadInterceptor.DownloadAwareScreen, EpresseAnalyticsSender.AsyncAnalyticsRetriever
{

  /**
   * Looked up and wired in onCreateView; onClick tells them apart by reference comparison.
   */
  public Button facebook, orange, mail;

  public TextView moreOptions;

  public ImageView close;

  /**
   * Created in onCreateView; onActivityResult forwards login results to it, so it relies on
   * onCreateView having run first.
   */
  public CallbackManager callbackManager;

  /**
   * Read from the hosting activity's "isModalSignin" intent extra (default false) and forwarded as
   * the same extra to every activity this fragment starts.
   */
  public boolean isModalSignin = false;

  @Override
  public AppPublics.BroadcastListener getBroadcastListener() {
    return new AppPublics.BroadcastListener() {

      @Override
      public IntentFilter getIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Subscribes only to the FinalIdentification token kind; onReceive checks the kind again
        // with belongsTo before acting.
        EpresseApplication.getTokenKeeper().appendTo(intentFilter, TokenKind.FinalIdentification);
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent) {
        if (EpresseApplication.getTokenKeeper().belongsTo(intent, TokenKind.FinalIdentification) == true) {
          // The broadcast alone does not close the screen: the activity finishes only when the
          // user database reports a logged-in user, otherwise it stays open.
          if (KoinJavaComponent.<UserDatabase>get(UserDatabase.class).isUserLoggedIn()) {
            // The download service gets the "userChanged" action before the activity is finished.
            getActivity().startService(new Intent(getActivity(), DownloadService.class).setAction("userChanged"));
            getActivity().finish();
          }
        }
      }
    };
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Without this forwarding, the login result would never reach the callback registered on the
    // LoginButton.
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  @SuppressLint("HardwareIds")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = super.onCreateView(inflater, container, savedInstanceState);
    close = view.findViewById(R.id.close);
    moreOptions = view.findViewById(R.id.more);
    orange = view.findViewById(R.id.orange);
    facebook = view.findViewById(R.id.facebook);
    mail = view.findViewById(R.id.email);
    close.setOnClickListener(this);
    moreOptions.setOnClickListener(this);
    mail.setOnClickListener(this);
    orange.setOnClickListener(this);
    // The text is set from an HTML string even though the next line hides the button.
    orange.setText(EpresseFragmentAggregate.fromHtml(getString(R.string.authentication_orange)));
    // no orange for the moment
    orange.setVisibility(View.GONE);
    facebook.setText(EpresseFragmentAggregate.fromHtml(getString(R.string.authentication_facebook)));
    // login button for facebook
    final LoginButton loginButton = view.findViewById(R.id.button_facebook_login);
    // needed facebook permission to retrieve name and email
    loginButton.setPermissions("email", "public_profile");
    // Read before any click listener can fire, so each started screen gets the current value.
    isModalSignin = getActivity().getIntent().getBooleanExtra("isModalSignin", false);
    facebook.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Bundle bundle = new Bundle();
        bundle.putString("type", "Facebook");
        // Same connexion_lancement event as the mail and orange paths, distinguished only by the
        // "type" value.
        EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.connexion_lancement.name(), bundle);
        loginButton.performClick();
      }
    });
    // Callback registration
    callbackManager = CallbackManager.Factory.create();
    loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(final LoginResult loginResult) {
        if (Smartable.log.isDebugEnabled()) {
          Smartable.log.debug("facebook:onSuccess:" + loginResult);
        }
        // The Graph "me" request uses the token from the login; the fields it returns are limited
        // below, before it is executed.
        final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
          @Override
          public void onCompleted(final JSONObject object, GraphResponse response) {
            // The sso call runs as a SmartCommands guarded command bound to the fragment's
            // context; runGuarded may throw, so a missing "id" or "name" ends the command there.
            SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(AuthenticationFragment.this.getContext()) {

              @Override
              public void runGuarded()
                  throws Exception {
                // Retrieve email, first name and last name
                // Email can't be retrieve for all users, so it might be empty
                String email = "";
                final String partnerUserId;
                String firstName = "";
                String lastName = "";
                try {
                  // A missing "email" key throws JSONException, which is caught below and leaves
                  // email as "".
                  email = TextUtils.isEmpty(object.getString("email")) ? "" : object.getString("email");
                }
                catch (JSONException e) {
                }
                // Unlike email, "id" and "name" are read outside the try, so a missing key
                // propagates out of runGuarded.
                partnerUserId = object.getString("id");
                // Only the first two space-separated tokens are used: "A B C" gives firstName "A"
                // and lastName "B", dropping "C"; "A" alone leaves lastName ""; "A  B" yields an
                // empty second token, so lastName stays "".
                final String[] userInfo = object.getString("name").split(" ");
                if (userInfo.length > 1 && TextUtils.isEmpty(userInfo[1]) == false) {
                  lastName = userInfo[1];
                }
                if (TextUtils.isEmpty(userInfo[0]) == false) {
                  firstName = userInfo[0];
                }
                // The device's ANDROID_ID is passed to the sso call as the device identifier.
                final String deviceIdentifier = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                // retrieve uri for final identification
                final Connexion connexion = WebServicesWrapper.getEpresseServicesInstance()
                    .sso("android-2017", "facebook", partnerUserId, email, firstName, lastName, "", deviceIdentifier);
                startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("uri", connexion.url).putExtra("isModalSignin", isModalSignin));
              }
            });
          }
        });
        // Asks only for id, name and email, the fields that onCompleted reads.
        final Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        // Asynchronous: onCompleted runs later, once the response arrives.
        request.executeAsync();
      }

      @Override
      public void onCancel() {
        // Cancelling only logs; no analytics event or message is shown.
        if (Smartable.log.isDebugEnabled()) {
          Smartable.log.debug("facebook:onCancel");
        }
      }

      @Override
      public void onError(FacebookException e) {
        if (Smartable.log.isDebugEnabled()) {
          Smartable.log.error("facebook:onError", e);
        }
        // On failure the connexion_echec event is logged, a toast is shown and the issue is
        // reported; the cast requires the controller's exception handler to be an
        // EpresseExceptionHandler.
        EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.connexion_echec.name(), null);
        Toast.makeText(getContext(), R.string.sso_error_message, Toast.LENGTH_SHORT).show();
        ((EpresseApplication.EpresseExceptionHandler) ActivityController.getInstance().getExceptionHandler()).reportIssueIfNecessary(true, e);
      }
    });
    return view;
  }

  @Override
  public void onClick(View v) {
    if (v == close) {
      // Close behaves like the back key instead of finishing the activity directly.
      getActivity().onBackPressed();
    }
    else if (v == moreOptions) {
      startActivity(new Intent(getActivity(), MoreOptionsActivity.class).putExtra("isModalSignin", isModalSignin));
    }
    else if (v == mail) {
      Bundle bundle = new Bundle();
      bundle.putString("type", "mail");
      EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.connexion_lancement.name(), bundle);
      // The mail path gives the web view an action, MyAccountAction, instead of a "uri" extra.
      startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("webviewAction", WebViewFragment.WebViewAction.MyAccountAction)
          .putExtra("isModalSignin", isModalSignin));
    }
    else if (v == orange) {
      Bundle bundle = new Bundle();
      bundle.putString("type", "orange");
      EpresseApplication.getEpresseAnalyticsSender().logEvent(getActivity(), EpresseApplication.AzMEEventName.connexion_lancement.name(), bundle);
      // Appends the device's ANDROID_ID as a vendor_id_android parameter with "&", so the resource
      // URI must already contain a query string.
      startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("uri", getResources().getString(R.string.orangeSubscriptionUri) + "&vendor_id_android="
          + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID)).putExtra("isModalSignin", isModalSignin));
    }
  }

  @Override
  public void onRetrieveBusinessObjectsCustom()
      throws LifeCycle.BusinessObjectUnavailableException {
  }

  @Override
  public void onRetrieveBusinessObjectsDone() {
  }

  @Override
  public String getAnalyticsScreenName() {
    return EpresseApplication.AnalyticsScreenName.connexion.name();
  }

  @Override
  public Bundle getAnalyticsExtraInfo() {
    // No extra analytics parameters for this screen.
    return null;
  }

}

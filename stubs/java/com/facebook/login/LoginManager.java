// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login, a sign-in service that calls its servers): a log-in answers cancelled unless a test has called LoginManager.setSignedInAccount; nothing is sent.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
  private static final LoginManager instance = new LoginManager();
  private volatile JSONObject signedInAccount;
  private volatile AccessToken currentAccessToken;

  public static LoginManager getInstance() {
    return instance;
  }

  /** For a test only: the account that the next log-ins answer with (id, name, email); null = cancelled. */
  public void setSignedInAccount(String id, String name, String email) {
    if (id == null) {
      signedInAccount = null;
      return;
    }
    try {
      signedInAccount = new JSONObject().put("id", id).put("name", name).put("email", email);
    } catch (JSONException exception) {
      throw new IllegalArgumentException(exception);
    }
  }

  public JSONObject getSignedInAccount() {
    return signedInAccount;
  }

  /** Runs a log-in: success with the test account if one is set, otherwise cancelled. */
  public void logIn(FacebookCallback<LoginResult> callback) {
    final JSONObject account = signedInAccount;
    if (account == null) {
      callback.onCancel();
      return;
    }
    currentAccessToken = new AccessToken("token-" + account.optString("id"), account.optString("id"));
    callback.onSuccess(new LoginResult(currentAccessToken));
  }

  public void logOut() {
    currentAccessToken = null;
  }
}

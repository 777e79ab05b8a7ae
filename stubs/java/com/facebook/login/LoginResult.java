// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login, a sign-in service that calls its servers): a log-in answers cancelled unless a test has called LoginManager.setSignedInAccount; nothing is sent.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
  private final AccessToken accessToken;

  public LoginResult(AccessToken accessToken) {
    this.accessToken = accessToken;
  }

  public AccessToken getAccessToken() {
    return accessToken;
  }

  @Override
  public String toString() {
    return "LoginResult{userId=" + accessToken.getUserId() + "}";
  }
}

// Stand-in for Google sign-in (com.google.android.gms:play-services-auth, a sign-in service): a sign-in answers cancelled unless a test has called GoogleSignInApi.setSignedInAccount.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
  public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
  public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

  private Auth() {
  }
}

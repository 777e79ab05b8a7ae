// Stand-in for Google sign-in (com.google.android.gms:play-services-auth, a sign-in service): a sign-in answers cancelled unless a test has called GoogleSignInApi.setSignedInAccount.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
  public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
  private static volatile GoogleSignInAccount signedInAccount;

  /** For a test only: the account the next sign-ins answer with (null = cancelled). */
  public static void setSignedInAccount(GoogleSignInAccount account) {
    signedInAccount = account;
  }

  public Intent getSignInIntent(GoogleApiClient client) {
    return new Intent(ACTION_SIGN_IN).putExtra("email", client.getOptions() instanceof GoogleSignInOptions
        && ((GoogleSignInOptions) client.getOptions()).isEmailRequested());
  }

  /**
   * The intent is ignored here, unlike Play services, which reads the result from it.
   */
  public GoogleSignInResult getSignInResultFromIntent(Intent data) {
    return new GoogleSignInResult(signedInAccount);
  }
}

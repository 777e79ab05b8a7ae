// Stand-in for Google sign-in (com.google.android.gms:play-services-auth, a sign-in service): a sign-in answers cancelled unless a test has called GoogleSignInApi.setSignedInAccount.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);
  private final boolean emailRequested;

  private GoogleSignInOptions(boolean emailRequested) {
    this.emailRequested = emailRequested;
  }

  public boolean isEmailRequested() {
    return emailRequested;
  }

  public static final class Builder {
    private boolean email;

    public Builder(GoogleSignInOptions options) {
      email = options.emailRequested;
    }

    public Builder requestEmail() {
      email = true;
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions(email);
    }
  }
}

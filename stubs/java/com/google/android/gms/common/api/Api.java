// Stand-in for Google sign-in (com.google.android.gms:play-services-auth, a sign-in service): a sign-in answers cancelled unless a test has called GoogleSignInApi.setSignedInAccount.
package com.google.android.gms.common.api;

public final class Api<O> {
  private final String name;

  public Api(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}

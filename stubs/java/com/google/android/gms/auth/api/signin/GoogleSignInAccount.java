// Stand-in for Google sign-in (com.google.android.gms:play-services-auth, a sign-in service): a sign-in answers cancelled unless a test has called GoogleSignInApi.setSignedInAccount.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
  private final String id;
  private final String email;
  private final String givenName;
  private final String familyName;

  public GoogleSignInAccount(String id, String email, String givenName, String familyName) {
    this.id = id;
    this.email = email;
    this.givenName = givenName;
    this.familyName = familyName;
  }

  public String getId() {
    return id;
  }

  public String getEmail() {
    return email;
  }

  public String getGivenName() {
    return givenName;
  }

  public String getFamilyName() {
    return familyName;
  }
}

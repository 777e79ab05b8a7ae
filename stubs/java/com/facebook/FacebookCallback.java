// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login, a sign-in service that calls its servers): a log-in answers cancelled unless a test has called LoginManager.setSignedInAccount; nothing is sent.
package com.facebook;

public interface FacebookCallback<RESULT> {
  void onSuccess(RESULT result);

  void onCancel();

  void onError(FacebookException error);
}

// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login, a sign-in service that calls its servers): a log-in answers cancelled unless a test has called LoginManager.setSignedInAccount; nothing is sent.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {
  private List<String> permissions = Collections.emptyList();
  private FacebookCallback<LoginResult> callback;

  public LoginButton(Context context) {
    super(context);
    init();
  }

  public LoginButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    super.setOnClickListener(view -> {
      if (callback != null) {
        LoginManager.getInstance().logIn(callback);
      }
    });
  }

  public void setPermissions(String... permissions) {
    this.permissions = Arrays.asList(permissions);
  }

  /**
   * Ignores the callback manager: a click hands the callback straight to LoginManager, whereas the
   * Facebook SDK delivers the result through the manager's onActivityResult.
   */
  public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
    this.callback = callback;
  }
}

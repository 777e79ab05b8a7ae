// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login, a sign-in service that calls its servers): a log-in answers cancelled unless a test has called LoginManager.setSignedInAccount; nothing is sent.
// The "me" request answers from the signed-in test account with the fields asked for; it contacts nothing.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.facebook.login.LoginManager;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
  private final AccessToken accessToken;
  private final GraphJSONObjectCallback callback;
  private Bundle parameters = new Bundle();

  private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
    this.accessToken = accessToken;
    this.callback = callback;
  }

  public interface GraphJSONObjectCallback {
    void onCompleted(JSONObject object, GraphResponse response);
  }

  public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
    return new GraphRequest(accessToken, callback);
  }

  public void setParameters(Bundle parameters) {
    this.parameters = parameters;
  }

  public void executeAsync() {
    final JSONObject me = new JSONObject();
    final JSONObject account = LoginManager.getInstance().getSignedInAccount();
    if (account != null && accessToken != null && accessToken.getUserId().equals(account.optString("id"))) {
      final String fields = parameters.getString("fields", "id,name");
      for (String field : fields.split(",")) {
        try {
          if (account.has(field.trim())) {
            me.put(field.trim(), account.get(field.trim()));
          }
        } catch (JSONException ignored) {
        }
      }
    }
    new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse(me)));
  }
}

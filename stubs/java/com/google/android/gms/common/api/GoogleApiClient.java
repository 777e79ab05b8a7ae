// Stand-in for Google sign-in (com.google.android.gms:play-services-auth, a sign-in service): a sign-in answers cancelled unless a test has called GoogleSignInApi.setSignedInAccount.
// Building the client connects to nothing: it only carries the API and options that the sign-in intent reads.
package com.google.android.gms.common.api;

import android.content.Context;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
  private final Context context;
  private final Api<?> api;
  private final Object options;
  private final OnConnectionFailedListener failedListener;
  private boolean connected = true;

  private GoogleApiClient(Context context, Api<?> api, Object options, OnConnectionFailedListener failedListener) {
    this.context = context;
    this.api = api;
    this.options = options;
    this.failedListener = failedListener;
  }

  public Context getContext() {
    return context;
  }

  public Api<?> getApi() {
    return api;
  }

  public Object getOptions() {
    return options;
  }

  /** Built clients count as connected (auto-managed) until disconnected. */
  public boolean isConnected() {
    return connected;
  }

  public void disconnect() {
    connected = false;
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  public static final class Builder {
    private final Context context;
    private Api<?> api;
    private Object options;
    private OnConnectionFailedListener failedListener;

    public Builder(Context context) {
      this.context = context;
    }

    /**
     * The activity is ignored here; Play services ties the client's connection to its lifecycle.
     */
    public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
      this.failedListener = listener;
      return this;
    }

    public <O> Builder addApi(Api<O> api, O options) {
      this.api = api;
      this.options = options;
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(context, api, options, failedListener);
    }
  }
}

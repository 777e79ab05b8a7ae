// Replacement for the maker's background detector library (com.talvovel.backgrounddetector), written from its caller
// (app/EpresseInterceptor.java): receives the resumed and paused activities on the main thread.
package com.talvovel.backgrounddetector;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BackgroundDetectorHandler
    extends Handler
{

  public interface OnVisibilityChangedListener
  {

    void onAppGoesToBackground(Context context);

    void onAppGoesToForeground(Context context);

  }

  public BackgroundDetectorHandler(BackgroundDetectorCallback callback)
  {
    super(Looper.getMainLooper(), callback);
    callback.setHandler(this);
  }

  public void onActivityResumed(Activity activity)
  {
    sendMessage(obtainMessage(BackgroundDetectorCallback.ACTIVITY_RESUMED, activity));
  }

  public void onActivityPaused(Activity activity)
  {
    sendMessage(obtainMessage(BackgroundDetectorCallback.ACTIVITY_PAUSED, activity));
  }

}

// Replacement for the maker's background detector library (com.talvovel.backgrounddetector), written from its caller
// (app/EpresseInterceptor.java): handles the messages of BackgroundDetectorHandler and tells the listener when the
// app goes to the background or comes back to the foreground.
package com.talvovel.backgrounddetector;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class BackgroundDetectorCallback
    implements Handler.Callback
{

  static final int ACTIVITY_RESUMED = 1;

  static final int ACTIVITY_PAUSED = 2;

  static final int BACKGROUND_CHECK = 3;

  /**
   * The least time in milliseconds without a resumed activity after which the app is in the background: going from one
   * activity to the next is no trip to the background.
   */
  static final long MINIMUM_DELAY = 1000;

  private final long delay;

  private final BackgroundDetectorHandler.OnVisibilityChangedListener listener;

  private Handler handler;

  private int resumedActivitiesCount;

  private boolean isInBackground;

  /**
   * @param delay the time in milliseconds, beyond {@link #MINIMUM_DELAY}, without a resumed activity after which the
   *              app is in the background
   */
  public BackgroundDetectorCallback(int delay, BackgroundDetectorHandler.OnVisibilityChangedListener listener)
  {
    this.delay = MINIMUM_DELAY + Math.max(0, delay);
    this.listener = listener;
  }

  void setHandler(Handler handler)
  {
    this.handler = handler;
  }

  @Override
  public boolean handleMessage(Message message)
  {
    switch (message.what)
    {
      case ACTIVITY_RESUMED:
        resumedActivitiesCount++;
        handler.removeMessages(BACKGROUND_CHECK);
        if (isInBackground == true)
        {
          isInBackground = false;
          listener.onAppGoesToForeground(((Activity) message.obj).getApplicationContext());
        }
        return true;
      case ACTIVITY_PAUSED:
        resumedActivitiesCount = Math.max(0, resumedActivitiesCount - 1);
        if (resumedActivitiesCount == 0)
        {
          handler.removeMessages(BACKGROUND_CHECK);
          handler.sendMessageDelayed(handler.obtainMessage(BACKGROUND_CHECK, ((Activity) message.obj).getApplicationContext()), delay);
        }
        return true;
      case BACKGROUND_CHECK:
        if (resumedActivitiesCount == 0 && isInBackground == false)
        {
          isInBackground = true;
          listener.onAppGoesToBackground((Context) message.obj);
        }
        return true;
      default:
        return false;
    }
  }

}

// Stand-in for the Batch SDK (com.batch.android:batch-sdk, not served): push settings kept, analytics sends nothing; Push.deliver hands a push message to the app as the SDK would.
package com.batch.android;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import java.util.ArrayList;
import java.util.List;

public final class Batch {
  private static volatile Config config;
  /** Intents handed to onNewIntent, in order. */
  public static final List<Intent> newIntents = new ArrayList<>();

  private Batch() {
  }

  public static void setConfig(Config newConfig) {
    config = newConfig;
  }

  public static Config getConfig() {
    return config;
  }

  /**
   * Only records the intent. The Batch SDK reads its push and deeplink data from it.
   */
  public static void onNewIntent(Activity activity, Intent intent) {
    synchronized (newIntents) {
      newIntents.add(intent);
    }
  }

  /** The activity the SDK was last told is started, null once stopped. */
  public static volatile Activity startedActivity;

  public static void onStart(Activity activity) {
    startedActivity = activity;
  }

  public static void onStop(Activity activity) {
    if (startedActivity == activity) {
      startedActivity = null;
    }
  }

  public static void onDestroy(Activity activity) {
    onStop(activity);
  }

  /** The user's events, attributes, identifier and tags, kept here and sent nowhere. */
  public static final class User {
    public static final List<String> events = new ArrayList<>();
    public static final java.util.Map<String, Object> attributes = new java.util.HashMap<>();
    public static final java.util.Map<String, java.util.Set<String>> tags = new java.util.HashMap<>();
    public static volatile String identifier;

    private User() {
    }

    /**
     * Kept in memory only, whereas the Batch SDK sends tracked events to its servers.
     */
    public static void trackEvent(String name, String label, BatchEventData data) {
      synchronized (events) {
        events.add(name + (label == null ? "" : " " + label) + (data == null ? "" : " " + data));
      }
    }

    public static BatchUserDataEditor editor() {
      return new BatchUserDataEditor();
    }
  }

  public static final class Push {
    /** Broadcast (to the app's own package) that carries each push message's data as string extras. */
    public static final String ACTION_PUSH_RECEIVED = "com.batch.android.intent.action.push.RECEIVE";
    public static final String CHANNEL_ID = "default";
    private static volatile int smallIconResourceId;
    private static volatile BatchNotificationInterceptor interceptor;
    private static final PushChannelsManager channelsManager = new PushChannelsManager();
    private static volatile String lastKnownPushToken;

    private Push() {
    }

    public static void setSmallIconResourceId(int resourceId) {
      smallIconResourceId = resourceId;
    }

    public static void setNotificationInterceptor(BatchNotificationInterceptor notificationInterceptor) {
      interceptor = notificationInterceptor;
    }

    public static PushChannelsManager getChannelsManager() {
      return channelsManager;
    }

    public static String getLastKnownPushToken() {
      return lastKnownPushToken;
    }

    /**
     * Delivers a push message as the SDK does on its arrival: a message with a "msg" text is shown as a notification
     * (through the app's interceptor), and every message is broadcast to the app with its data as extras.
     */
    public static void deliver(Context context, Bundle data) {
      final String message = data.getString("msg");
      if (message != null) {
        showNotification(context, data, message);
      }
      context.sendBroadcast(new Intent(ACTION_PUSH_RECEIVED).setPackage(context.getPackageName()).putExtras(data));
    }

    private static void showNotification(Context context, Bundle data, String message) {
      final int notificationId = (int) (System.currentTimeMillis() & 0x7fffffff);
      if (Build.VERSION.SDK_INT >= 26) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, channelsManager.getChannelName(CHANNEL_ID),
            NotificationManager.IMPORTANCE_DEFAULT));
      }
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
          .setSmallIcon(smallIconResourceId != 0 ? smallIconResourceId : android.R.drawable.stat_notify_chat)
          .setContentTitle(data.getString("title"))
          .setContentText(message)
          .setAutoCancel(true);
      if (interceptor != null) {
        builder = interceptor.getPushNotificationCompatBuilder(context, builder, data, notificationId);
      }
      if (builder != null) {
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
      }
    }
  }

  public static final class Messaging {
    private static volatile boolean doNotDisturb;

    private Messaging() {
    }

    /**
     * Only stored here. In the Batch SDK this holds back in-app messages from showing
     * automatically.
     */
    public static void setDoNotDisturbEnabled(boolean enabled) {
      doNotDisturb = enabled;
    }
  }
}

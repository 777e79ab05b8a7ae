// Stand-in for the Batch SDK (com.batch.android:batch-sdk, not served): push settings kept, analytics sends nothing; Push.deliver hands a push message to the app as the SDK would.
package com.batch.android;

import android.content.Context;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

public abstract class BatchNotificationInterceptor {
  /** Returns the builder the notification is built from; null = no notification. */
  public NotificationCompat.Builder getPushNotificationCompatBuilder(Context context, NotificationCompat.Builder defaultBuilder,
      Bundle pushIntentExtras, int notificationId) {
    return defaultBuilder;
  }
}

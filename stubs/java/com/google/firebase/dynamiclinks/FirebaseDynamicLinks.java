// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links, not served): reads the deep link that a
// dynamic link carries in its "link" query parameter, contacts nothing; an intent that is no dynamic link gives null.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;
import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {
  private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

  public static FirebaseDynamicLinks getInstance() {
    return instance;
  }

  public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
    final Uri data = intent == null ? null : intent.getData();
    String link = null;
    if (data != null && data.isHierarchical()) {
      link = data.getQueryParameter("link");
    }
    return Task.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
  }
}

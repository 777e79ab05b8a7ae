// Stand-in for the Capptain SDK agent (not on a public registry): the Engagement agent's stand-in (the SDK's later
// name), with an instance of its own: records what it is given, sends nothing.
package com.ubikod.capptain.android.sdk;

import android.content.Context;
import com.microsoft.azure.engagement.EngagementAgent;

public class CapptainAgent extends EngagementAgent {
  private static CapptainAgent instance;

  public static synchronized CapptainAgent getInstance(Context context) {
    if (instance == null) {
      instance = new CapptainAgent();
    }
    return instance;
  }
}

// Stand-in for Tag Manager's install referrer receiver (com.google.android.gms:play-services-tagmanager, not served): records the referrer, sends nothing.
package com.google.android.gms.tagmanager;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class InstallReferrerReceiver extends CampaignTrackingReceiver {
}

// Stand-in for the Batch SDK (com.batch.android:batch-sdk, not served): push settings kept, analytics sends nothing; Push.deliver hands a push message to the app as the SDK would.
package com.batch.android;

public final class PushChannelsManager {
  public interface ChannelNameProvider {
    String getDefaultChannelName();
  }

  private volatile ChannelNameProvider channelNameProvider;

  public void setChannelNameProvider(ChannelNameProvider provider) {
    channelNameProvider = provider;
  }

  String getChannelName(String channelId) {
    final ChannelNameProvider provider = channelNameProvider;
    return provider != null ? provider.getDefaultChannelName() : "Notifications";
  }
}

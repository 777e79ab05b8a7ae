// Replacement for the maker's update popup library (com.talvovel.smartappupdate), written from its caller
// (EpresseApplication_ext.kt): what a remote setting must match to apply to this device.
package com.talvovel.smartappupdate.bo;

import android.os.Build;

public class RemoteConfigMatchingInformation
{

  /**
   * The Android version of the device: a remote setting with a higher "minSdkVersion" does not apply.
   */
  public final int sdkVersion;

  public RemoteConfigMatchingInformation()
  {
    sdkVersion = Build.VERSION.SDK_INT;
  }

}

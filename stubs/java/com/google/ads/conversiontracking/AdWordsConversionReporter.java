// Stand-in for Google's AdWords conversion tracking (an ad service, not on the registry): records the conversions, sends nothing.
package com.google.ads.conversiontracking;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class AdWordsConversionReporter {
  /** Conversions reported: id, label, value, repeatable. */
  public static final List<Object[]> conversions = new ArrayList<>();

  public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
    synchronized (conversions) {
      conversions.add(new Object[] { conversionId, label, value, isRepeatable });
    }
  }
}

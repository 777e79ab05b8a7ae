package com.evdarix.standalone.app.giepresse.app;

import android.app.Activity;
import android.view.View;

import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;

import fr.epresse.android.R;

/**
 * Tells the {@link LoadingAndErrorInterceptor loading and error interceptor} where the loading view and the
 * error-and-retry view of a screen are: the {@code loading} and {@code errorAndRetry} views of its layout, if it has
 * them.
 */
public final class EpresseLoadingAndErrorInterceptor
    extends LoadingAndErrorInterceptor
{

  @Override
  protected View getLoadingView(Activity activity, Object component, View view)
  {
    // Null when the layout has no loading view.
    return view.findViewById(R.id.loading);
  }

  @Override
  protected ErrorAndRetryManager instantiateErrorAndRetryManager(Activity activity, Object component, View view)
  {
    // Screens without an error view get no manager.
    if (view.findViewById(R.id.errorAndRetry) == null)
    {
      return null;
    }
    // The manager gets the whole screen view, not just the errorAndRetry view.
    return new EpresseActivityAggregate.EpresseErrorAndRetryManager(view);
  }

}

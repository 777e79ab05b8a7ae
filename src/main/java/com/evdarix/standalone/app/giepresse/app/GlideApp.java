package com.evdarix.standalone.app.giepresse.app;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;

import java.util.Collections;

/**
 * The app's entry point to Glide: one {@link GlideRequests} for the application, started for the application's whole
 * life, whatever context asks for it.
 */
public final class GlideApp
{

  private static GlideRequests requests;

  private GlideApp()
  {
  }

  @NonNull
  public static synchronized GlideRequests with(@NonNull Context context)
  {
    // Synchronized so only the first caller builds the single instance; the contexts of later
    // callers are not used.
    if (requests == null)
    {
      // The application context, so the shared instance holds on to no activity.
      final Context applicationContext = context.getApplicationContext();
      final Lifecycle applicationLifecycle = new Lifecycle()
      {
        @Override
        public void addListener(@NonNull LifecycleListener listener)
        {
          // Every listener is started as soon as it is added and never stopped, so requests never
          // pause with a screen's lifecycle.
          listener.onStart();
        }

        @Override
        public void removeListener(@NonNull LifecycleListener listener)
        {
        }
      };
      // The empty tree node means no child request managers.
      requests = new GlideRequests(Glide.get(applicationContext), applicationLifecycle, Collections::emptySet, applicationContext);
    }
    return requests;
  }

}

/*
 * Hands the application's download service connection to screens that opt in by implementing the
 * marker interface, acting while the screen is being created. On the create-before-super event the
 * connection for an EpresseActivity is looked up in, or stored into, its aggregate and kept in a
 * local variable. The later fragment branch reuses that local value, so the activity branch must
 * run first within the same call. The fragment is given the connection only on that same event.
 */
package com.evdarix.standalone.app.giepresse.app;

import android.app.Activity;

import com.evdarix.standalone.app.giepresse.EpresseActivity;
import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.fragment.EpresseFragment;
import com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection;
import com.talvovel.droid4me.app.ActivityController;

/**
 * An {@link com.talvovel.droid4me.app.ActivityController.Interceptor interceptor} that does the following stuff :
 * <ul>
 * <li>Stores the application's {@link DownloadServiceConnection download service connection} in the aggregates of the download-aware screens</li>
 * </ul>
 *
 */
public class DownloadInterceptor
    implements ActivityController.Interceptor
{

  /**
   * Marker only: an activity or fragment implementing it is treated as download-aware here, with
   * no methods to provide.
   */
  public interface DownloadAwareScreen
  {
  }

  @Override
  public void onLifeCycleEvent(Activity activity, Object context, InterceptorEvent event)
  {
    // Stays null unless a branch below finds a connection, and a null value is what a fragment
    // receives when its host activity is not an EpresseActivity.
    DownloadServiceConnection downloadServiceConnection = null;

    if (event == InterceptorEvent.onSuperCreateBefore)
    {
      // A download-aware fragment also satisfies this test through the context, so its host
      // activity's aggregate is filled before the fragment's own aggregate below.
      if ((activity instanceof DownloadAwareScreen || context instanceof DownloadAwareScreen)
          && activity instanceof EpresseActivity)
      {
        final EpresseActivity epresseActivity = (EpresseActivity) activity;
        // Only an empty aggregate is filled from the application, so a connection already in place
        // is reused rather than replaced.
        if (epresseActivity.getAggregate().getDownloadServiceConnection() == null)
        {
          downloadServiceConnection = EpresseApplication.getDownloadServiceConnection();
          epresseActivity.getAggregate().setDownloadServiceConnection(downloadServiceConnection);
        }
        else
        {
          downloadServiceConnection = epresseActivity.getAggregate().getDownloadServiceConnection();
        }
      }
    }
    else if (event == InterceptorEvent.onStart)
    {
      if (activity instanceof EpresseActivity)
      {
        downloadServiceConnection = ((EpresseActivity) activity).getAggregate().getDownloadServiceConnection();
      }
    }
    else if (event == InterceptorEvent.onStop)
    {
      if (activity instanceof EpresseActivity)
      {
        downloadServiceConnection = ((EpresseActivity) activity).getAggregate().getDownloadServiceConnection();
      }
    }
    if (context instanceof EpresseFragment)
    {
      final EpresseFragment fragment = (EpresseFragment) context;
      // Fragments that do not implement the marker interface get nothing, even when their host
      // activity does.
      if (fragment instanceof DownloadAwareScreen)
      {
        if (event == InterceptorEvent.onSuperCreateBefore)
        {
          if (log.isDebugEnabled())
          {
            log.debug("The download-to-go ServiceConnection is created and setted in the aggregate");
          }
          // Passes the activity's connection, or null if none was resolved above, into the
          // fragment's own aggregate.
          fragment.getAggregate().setDownloadServiceConnection(downloadServiceConnection);
        }
      }
    }

  }
}

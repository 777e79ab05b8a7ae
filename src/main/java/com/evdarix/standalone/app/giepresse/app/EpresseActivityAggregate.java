/*
 * Per-activity state for the droid4me framework. It supplies the loading and error holders that
 * LoadingAndErrorInterceptor asks for, and it sets up the ActionBar from the activity's
 * annotation. It also holds the download service connection that DownloadInterceptor stores and
 * reads. The nested manager binds the error-and-retry views of a layout and shows the error text,
 * retry button and optional purchases button.
 */
package com.evdarix.standalone.app.giepresse.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.MainActivity;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAggregate;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

import fr.epresse.android.R;

import org.koin.java.KoinJavaComponent;

/**
 * Overrides all necessary methods to be able to use the {@link androidx.appcompat.app.ActionBar support ActionBar} and the {@link com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor loading and error interceptor}.
 *
 */
public final class EpresseActivityAggregate
    extends ActivityAggregate<EpresseApplication>
    implements LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregateProvider
{

  /**
   * One instance per aggregate, handed out unchanged by getLoadingErrorAndRetryAggregate.
   */
  public final LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate loadingErrorAndRetryAggregate = new LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate();

  /**
   * One instance per aggregate, handed out unchanged by getBusinessUnavailableExceptionKeeper.
   */
  public final LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper businessObjectsUnavailableExceptionKeeper = new LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper();

  /**
   * Kept here so that setActionBarBehavior can read the title and up behaviours.
   */
  public final ActivityAnnotations.ActivityAnnotation activityAnnotation;

  /**
   * Set by DownloadInterceptor on create and read back on later events; null until then.
   */
  public DownloadServiceConnection downloadServiceConnection;

  /**
   * Binds once, in its constructor, to views found by ID inside the given root view.
   */
  public static final class EpresseErrorAndRetryManager
      implements LoadingAndErrorInterceptor.ErrorAndRetryManager
  {

    public final View errorAndRetry;

    public final TextView errorText;

    public final View retry;

    @Nullable
    public final View goToPurchases;

    public EpresseErrorAndRetryManager(View errorAndRetryView)
    {
      // FR: la vue contenant les composants permettant de visualiser l'erreur et de retenter l'action
      errorAndRetry = errorAndRetryView.findViewById(R.id.errorAndRetry);
      // FR: le texte associé à l'erreur
      errorText = (TextView) errorAndRetryView.findViewById(R.id.errorText);
      // Looked up like the others, but null when the layout has no such view, which is why it is
      // marked Nullable and checked before each use.
      goToPurchases = errorAndRetryView.findViewById(R.id.goToPurchases);
      // FR: le bouton pour retenter l'action
      retry = errorAndRetryView.findViewById(R.id.retry);
      if (goToPurchases != null)
      {
        // Clicking sends a local broadcast asking for the root fragment of the library tab to be
        // shown.
        goToPurchases.setOnClickListener(view -> LocalBroadcastManager
            .getInstance(view.getContext())
            .sendBroadcast(new Intent("goToRootFragmentAction")
                .putExtra("rootIDExtra", MainActivity.EpresseBottomNavigationHelper.library.navigationId)));
      }
    }

    @Override
    public void showError(final Activity activity, final Throwable throwable, boolean showThroughUiThread, final Runnable onRetryAction)
    {
      // All view changes are posted to the error view, so they run on that view's message queue
      // whichever thread calls showError.
      errorAndRetry.post(new Runnable()
      {
        @Override
        public void run()
        {
          // A connectivity failure shows the no-connection text; any other throwable shows the
          // generic unavailable-service text.
          if (ActivityController.IssueAnalyzer.isAConnectivityProblem(throwable))
          {
            errorText.setText(R.string.error_no_connection_description);
          }
          else
          {
            errorText.setText(R.string.unavailable_service);
          }
          if (goToPurchases != null)
          {
            // The purchases button is visible only on MainActivity and only when the UserDatabase
            // obtained from Koin reports a logged-in user; otherwise it is removed from the
            // layout.
            goToPurchases.setVisibility(activity instanceof MainActivity && KoinJavaComponent.<UserDatabase>get(UserDatabase.class).isUserLoggedIn() ?
                View.VISIBLE :
                View.GONE);
          }
          // FR: on met en place le comportement du bouton pour retenter l'action
          retry.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              // Without a retry action a click does nothing, and the error view stays on screen.
              if (onRetryAction != null)
              {
                // FR: s'il a été défini, on cache la vue contenant les composants associées à l'erreur, et on exécute de nouveau l'action
                errorAndRetry.setVisibility(View.GONE);
                // The error view is hidden before the action runs, so an action that fails again
                // can show it anew.
                onRetryAction.run();
              }
            }
          });
          // FR: on rend visible la vue contenant l'erreur
          errorAndRetry.setVisibility(View.VISIBLE);
        }
      });
    }

    @Override
    public void hide()
    {
      // Uses GONE, so the error view takes no space in the layout while hidden.
      errorAndRetry.setVisibility(View.GONE);
    }
  }

  public EpresseActivityAggregate(Activity activity, Smartable<?> smartableActivity, ActivityAnnotations.ActivityAnnotation activityAnnotation)
  {
    super(activity, smartableActivity, activityAnnotation);
    this.activityAnnotation = activityAnnotation;
  }

  @Override
  public LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate getLoadingErrorAndRetryAggregate()
  {
    return loadingErrorAndRetryAggregate;
  }

  @Override
  public LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper getBusinessUnavailableExceptionKeeper()
  {
    return businessObjectsUnavailableExceptionKeeper;
  }

  @Override
  public Object getActionBar(Activity activity)
  {
    // An AppCompat activity returns its support ActionBar; any other activity returns the platform
    // ActionBar, which may be null.
    if (activity instanceof SmartAppCompatActivity)
    {
      return ((SmartAppCompatActivity) activity).getSupportActionBar();
    }
    else
    {
      return activity.getActionBar();
    }
  }

  @Override
  public void setActionBarBehavior()
  {
    // Only a support ActionBar passes the check below; a platform bar or null falls through to the
    // superclass.
    final Object actionBar = getActionBar(activity);

    if (actionBar instanceof ActionBar)
    {
      final ActionBar actionBar2 = (ActionBar) actionBar;

      // Title mode: for example UseLogo hides the title and shows the logo, UseIcon hides both,
      // and any other value shows the title without the logo; the home area is shown in every
      // case.
      switch (activityAnnotation.actionBarTitleBehavior())
      {
      case UseIcon:
      {
        actionBar2.setDisplayShowTitleEnabled(false);
        actionBar2.setDisplayUseLogoEnabled(false);
        actionBar2.setDisplayShowHomeEnabled(true);
        break;
      }
      case UseLogo:
      {
        actionBar2.setDisplayShowTitleEnabled(false);
        actionBar2.setDisplayUseLogoEnabled(true);
        actionBar2.setDisplayShowHomeEnabled(true);
        break;
      }
      default:
      {
        actionBar2.setDisplayShowTitleEnabled(true);
        actionBar2.setDisplayUseLogoEnabled(false);
        actionBar2.setDisplayShowHomeEnabled(true);
        break;
      }
      }

      // Up mode: ShowAsUp enables home with the up arrow, ShowAsDrawer enables home without the
      // arrow, and any other value disables both.
      switch (activityAnnotation.actionBarUpBehavior())
      {
      case ShowAsUp:
      {
        actionBar2.setHomeButtonEnabled(true);
        actionBar2.setDisplayHomeAsUpEnabled(true);
        break;
      }
      case ShowAsDrawer:
      {
        actionBar2.setHomeButtonEnabled(true);
        actionBar2.setDisplayHomeAsUpEnabled(false);
        break;
      }
      default:
      {
        actionBar2.setHomeButtonEnabled(false);
        actionBar2.setDisplayHomeAsUpEnabled(false);
        break;
      }
      }
    }
    else
    {
      // Hands non-support bars to the framework's own handling.
      super.setActionBarBehavior();
    }
  }

  public DownloadServiceConnection getDownloadServiceConnection()
  {
    return downloadServiceConnection;
  }

  public void setDownloadServiceConnection(DownloadServiceConnection downloadServiceConnection)
  {
    this.downloadServiceConnection = downloadServiceConnection;
  }
}

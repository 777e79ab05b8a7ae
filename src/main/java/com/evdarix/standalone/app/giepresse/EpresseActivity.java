package com.evdarix.standalone.app.giepresse;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.batch.android.Batch;
import com.github.ppamorim.dragger.DraggerPosition;
import com.evdarix.standalone.app.giepresse.app.EpresseActivityAggregate;
import com.evdarix.standalone.app.giepresse.app.EpresseFragmentAggregate;
import com.evdarix.standalone.app.giepresse.fragment.EpresseFragment;
import com.evdarix.standalone.app.giepresse.widget.DraggerView;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAggregate;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.talvovel.droid4me.support.v4.app.SmartFragment;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

import fr.epresse.android.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The basic {@code Activity} for all ePresse applications, which handles the {@link DraggerView}, and main specific
 * business objects aspects.
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false, loadingEnabled = false)
public abstract class EpresseActivity
    extends SmartAppCompatActivity<EpresseActivityAggregate> {

  /**
   * Synchronized because the exception report may be called off the GUI thread while the retry
   * callback reads and clears the set.
   */
  public final Set<Smartable<?>> businessObjectsUnavailableFragments = Collections.synchronizedSet(new HashSet<Smartable<?>>());

  public DraggerView draggerView;

  /**
   * Cleared in onResumeFragments; onConfigurationChanged reads it to delay recreating the fragment
   * until resume.
   */
  public boolean hasBeenPaused;

  /**
   * To be used in order to determine if the back {@code Fragment} needs to be refreshed, due to a configuration change.
   */
  public boolean setBackMainFragmentRequired;


  @SuppressLint("SourceLockedOrientationActivity")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The value 7 is ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT; rotation is locked only when
    // both the subclass and the resources forbid it, and never for DeeplinkDispatcherActivity.
    if (!canRotate() && !getResources().getBoolean(R.bool.canRotate) && !(this instanceof DeeplinkDispatcherActivity)) {
      // Returns early when the orientation is already locked, so the same value is not requested
      // again.
      if (getRequestedOrientation() == 7) {
        return;
      }
      setRequestedOrientation(7);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Batch receives the new intent before the superclass handles it.
    Batch.onNewIntent(this, intent);
    super.onNewIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // We need to declare the constructed Intent on our own, because in case of the Up navigation, we want of course the MainActivity to
      // be the main application one
      final Intent upIntent = new Intent(this, MainActivity.class);
      NavUtils.navigateUpTo(this, upIntent);
    }
    // The superclass still gets the item after Up navigation has been started here.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // We need to ensure that we will not recreate the main fragment under its initial onCreate() has not been called again
    if (hasBeenPaused == true) {
      setBackMainFragmentRequired = true;
    } else {
      setBackMainFragmentFollowingOnConfigurationChanged();
    }
  }

  @Override
  public void onRetrieveDisplayObjects() {
    // To be sure the action bar title is indeed empty
    final View toolbar = findViewById(R.id.toolbar);
    if (toolbar instanceof Toolbar) {
      ((Toolbar) toolbar).setTitle("");
    }
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle("");
    }
    
    // The DraggerView is optional in the layout, so every later use checks it for null.
    draggerView = findViewById(R.id.draggerView);
    if (draggerView != null) {
      draggerView.setDraggerPosition(DraggerPosition.TOP);
      draggerView.setRunAnimationOnFinishInflate(true);
      draggerView.setFriction(getResources().getInteger(R.integer.dragger_friction));
      draggerView.setTension(getResources().getInteger(R.integer.dragger_tension));
      draggerView.setSlideEnabled(false);
    }
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back is handled on key up and the event is consumed, so onBackPressed runs once per press.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      onBackPressed();
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    final SmartFragment openedFragment = getAggregate().getOpenedFragment();
    // The opened fragment may consume the back press first, for example to navigate within itself.
    if (openedFragment != null && openedFragment instanceof EpresseFragment && ((EpresseFragment) openedFragment).onBackPressed() == true) {
      return;
    }
    // With a DraggerView, the close animation ends the activity instead of the default back
    // behaviour.
    if (isFinishing() == false) {
      if (draggerView != null) {
        draggerView.closeActivity();
      } else {
        super.onBackPressed();
      }
    }
  }

  @Override
  public void onResumeFragments() {
    super.onResumeFragments();
    hasBeenPaused = false;
    // The flag is cleared before the recreation runs, so it is not repeated on the next resume.
    if (setBackMainFragmentRequired == true) {
      setBackMainFragmentRequired = false;
      setBackMainFragmentFollowingOnConfigurationChanged();
    }
  }

  /**
   * Provides an mechanism to warn an opened {@code Fragment} that one of its {@link Smartable businessObjects} could not be loaded.
   *
   * @param smartableFragment the {@code Fragment} that has declared the unavailable {@link Smartable businessObject}
   * @param businessObjectUnavailableException the exception that has been raised during the {@link Smartable businessObject} retrieval step
   * @param inGuiThread specifies whether we are currently next to be executed in the main thread
   */
  public final void reportBusinessObjectUnavailableException(Smartable<EpresseFragmentAggregate> smartableFragment,
      com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException businessObjectUnavailableException,
      boolean inGuiThread) {
    // The fragment is added to the shared set, so one retry action refreshes every fragment that
    // failed.
    smartableFragment.getAggregate().rememberBusinessObjectUnavailableException(businessObjectUnavailableException);
    businessObjectsUnavailableFragments.add(smartableFragment);
      smartableFragment.getAggregate().getLoadingErrorAndRetryAggregate().showException(this, smartableFragment, businessObjectUnavailableException, new Runnable() {
        @Override
        public void run() {
          // The set is copied before it is cleared, so the loop below works on a snapshot of the
          // failed fragments.
          final Set<Smartable<?>> fragmentsInError = new HashSet<>(businessObjectsUnavailableFragments);
          clearFragmentInErrorState();
          for (final Smartable<?> fragmentInError : fragmentsInError) {
            ((EpresseFragmentAggregate) fragmentInError.getAggregate()).forgetException();
            if (fragmentInError instanceof EpresseFragment) {
              ((EpresseFragment) fragmentInError).refreshBusinessObjectsAndDisplay(true, false);
            } else {
              fragmentInError.refreshBusinessObjectsAndDisplay(true, null, false);
            }
          }
        }
      });
  }

  public void clearFragmentInErrorState() {
    businessObjectsUnavailableFragments.clear();
  }

  public void removeFragmentInErrorState(Smartable<?> smartable) {
    businessObjectsUnavailableFragments.remove(smartable);
  }

  /**
   * Recreates the opened {@code Fragment} following a configuration change, unless it is declared as able to survive it.
   */
  public final void setBackMainFragmentFollowingOnConfigurationChanged() {
    final Fragment openedFragment = getAggregate().getOpenedFragment();
    if (openedFragment instanceof EpresseFragment) {
      // A NullPointerException from surviveOnConfigurationChanged, for example with no aggregate,
      // is logged and the fragment is then recreated.
      try {
        if (((EpresseFragment)openedFragment).surviveOnConfigurationChanged() == true) {
          if (log.isDebugEnabled()) {
            log.debug("The Fragment from class '" + openedFragment.getClass().getName() + "' will not be recreated, because it is declared as able to survive a " + "configuration change");
          }
          return;
        }
      } catch (NullPointerException exception) {
        if (log.isWarnEnabled()) {
          log.warn("Unable to get the aggregate attached to the EpresseFragment!", exception);
        }
      }
    }
    if (openedFragment != null) {
      try {
        // The saved state and arguments are passed to the replacement fragment, so the new
        // instance starts from the old one's state.
        final androidx.fragment.app.Fragment.SavedState state = getSupportFragmentManager()
            .saveFragmentInstanceState(openedFragment);
        final Bundle arguments = openedFragment.getArguments();
        getAggregate().addOrReplaceFragment((Class) openedFragment.getClass(), getAggregate().getActivityAnnotation().fragmentContainerIdentifier(),
            false, getAggregate().getActivityAnnotation().fragmentBackStackName(), state, arguments, ActivityAggregate.FragmentTransactionType.Replace);
      } catch (IllegalStateException exception) {
        if (log.isWarnEnabled()) {
          log.warn("Unable to retrieve the FragmentManager from main Fragment!", exception);
        }
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards the result to the fragment currently displayed in the container
    final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    if (fragment instanceof EpresseFragment) {
      // Only EpresseFragment instances in the container receive the result again.
      fragment.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onFulfillDisplayObjects() {
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws com.talvovel.droid4me.LifeCycle.BusinessObjectUnavailableException {
  }

  @Override
  public void onSynchronizeDisplayObjects() {
  }

  /**
   * Indicates whether the screen may rotate, instead of being forced to portrait.
   *
   * @return true of false
   */
  public boolean canRotate() {
    // Subclasses return true to leave the orientation unlocked in onCreate.
    return false;
  }

}

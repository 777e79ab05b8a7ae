/*
 * Splash screen that, during a background retrieval, loads the cached configuration and, when the
 * device is online, the update and rating settings, then hands over to MainActivity.
 * shouldWaitForInterstitial both flags whether the hand-over must pause and serves as the monitor
 * for that pause. onRetrieveBusinessObjectsCustomOver either runs the finish step at once or parks
 * it on a background command until notifyTheWaitForInterstitial wakes it.
 */
package com.evdarix.standalone.app.giepresse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.evdarix.standalone.app.giepresse.app.EpresseActivityAggregate;
import com.evdarix.standalone.app.giepresse.app.EpresseConnectivityListener;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.droid4me.cache.Values;

import fr.epresse.android.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.koin.java.KoinJavaComponent;

/**
 * The splash screen, which retrieves the configuration, the update and the app rating settings before opening the main
 * screen.
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
@AnalyticsLogger.AnalyticsTagLoggerAnnotation(tag = "Splashscreen")
public final class EpresseSplashScreenActivity extends SmartSplashScreenActivity<EpresseActivityAggregate, Void> {

  /**
   * Starts false and is reset to false after display setup and after retrieval; its intrinsic lock
   * is what the wait and notify below synchronize on.
   */
  public final AtomicBoolean shouldWaitForInterstitial = new AtomicBoolean();

  /**
   * Resolved from Koin when the activity is constructed, before onCreate runs.
   */
  public final EpresseConnectivityListener connectivityListener = KoinJavaComponent.get(EpresseConnectivityListener.class);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Requests orientation value 7 only when the canRotate resource is false, and only if that is
    // not already the requested value.
    boolean canRotate = getResources().getBoolean(R.bool.canRotate);
    if (!canRotate && getRequestedOrientation() != 7) {
      setRequestedOrientation(7);
    }

  }

  @Override
  public void onFulfillDisplayObjects() {
    super.onFulfillDisplayObjects();
    shouldWaitForInterstitial.set(false);
  }

  @Override
  public Dialog onCreateDialog(int dialogId) {
    switch (dialogId) {
      case 0:
        return new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.application_name)
            .setMessage(R.string.epresse_splashscreen_dialog_message_no_sdcard)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                finish();
              }
            }).create();
      default:
        return super.onCreateDialog(dialogId);
    }
  }

  @Override
  public void onNoExternalStorage() {
    showDialog(0);
  }

  @Override
  public boolean requiresExternalStorage() {
    return false;
  }

  @Override
  public Class<? extends Activity> getNextActivity() {
    return MainActivity.class;
  }

  @Override
  public void onRetrieveDisplayObjectsCustom() {
    // Window features must be requested before setContentView, hence this order.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    final View contentView = LayoutInflater.from(this).inflate(R.layout.epresse_splash_screen, null);

    setContentView(contentView);
  }

  @Override
  public Void onRetrieveBusinessObjectsCustom() throws LifeCycle.BusinessObjectUnavailableException {
    // A configuration failure is only logged, so the splash still proceeds to the next screen.
    try {
      EpresseApplication.getConfigurationAndUpdate(false);
    } catch (Values.CacheException exception) {
      if (log.isWarnEnabled()) {
        log.warn("Unable to retrieve the configuration file!", exception);
      }
    }

    // Offline, the update and rating fetches are skipped entirely; an exception from the update
    // fetch is not caught here, unlike the rating one.
    if (connectivityListener.hasConnectivity()) {

      EpresseApplication.getSmartAppUpdateManager().fetchRemoteConfigSync(false);

      try {
        EpresseApplication.getSmartAppRatingManager().fetchConfigurationSync();
      } catch (Exception exception) {
        if (log.isErrorEnabled()) {
          log.error("Unable to retrieve the app rating configuration", exception);
        }
      }

    }

    shouldWaitForInterstitial.set(false);
    return null;
  }

  @Override
  public void onRetrieveBusinessObjectsCustomOver(Void businessObject, final Runnable finishRunnable) {
    // If set, the finish step runs off the main thread after wait() returns, and the finally block
    // runs it even when the wait is interrupted. The zero-delay post sends the notify through the
    // main handler.
    if (shouldWaitForInterstitial.get() == true) {
      SmartCommands.execute(new Runnable() {
        @Override
        public void run() {
          synchronized (shouldWaitForInterstitial) {
            try {
              shouldWaitForInterstitial.wait();
            } catch (InterruptedException ex) {
            } finally {
              finishRunnable.run();
            }
          }
        }
      });

      getHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          notifyTheWaitForInterstitial();
        }
      }, 0);
    } else {
      finishRunnable.run();
    }

  }

  /**
   * notify() must be called while holding the same monitor as wait(), or Java throws
   * IllegalMonitorStateException; it wakes one waiting thread.
   */
  public final void notifyTheWaitForInterstitial() {
    synchronized (shouldWaitForInterstitial) {
      shouldWaitForInterstitial.notify();
    }
  }
  
}

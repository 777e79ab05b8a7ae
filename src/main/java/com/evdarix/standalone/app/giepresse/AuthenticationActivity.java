/*
 * Sign-in host activity that shows AuthenticationFragment in the drawer layout with its navigation
 * view hidden, plus static helpers. One helper builds an intent flagged as a modal sign-in, and
 * another shows a confirm dialog that opens this activity. clearPreferences wipes the shared
 * preferences but keeps a chosen set of settings. It reads each kept value first, snapshots the
 * update, rating and identifier settings into bundles, clears everything, then writes them all
 * back.
 */
package com.evdarix.standalone.app.giepresse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.StringRes;

import com.evdarix.standalone.app.giepresse.app.UserSettingsKt;
import com.evdarix.standalone.app.giepresse.fragment.AuthenticationFragment;
import com.evdarix.standalone.app.giepresse.fragment.SettingsFragment;
import com.evdarix.standalone.app.giepresse.widget.SweetAlertDialog;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.talvovel.smartapprating.SmartAppRatingManager;
import com.talvovel.smartappupdate.SettingsUtil;

import fr.epresse.android.R;

@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false)
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.drawer_main, fragmentClass = AuthenticationFragment.class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsDrawer, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseLogo)
public class AuthenticationActivity extends EpresseActivity {

    /**
     * Intent extra key; true for the modal intent, and whatever the caller passes through
     * displayLoginDialog.
     */
    private static final String EXTRA_IS_MODAL_SIGNIN = "isModalSignin";

    public static Intent getModalAuthenticationActivityIntent(Context context) {
        return new Intent(context, AuthenticationActivity.class)
                .putExtra(EXTRA_IS_MODAL_SIGNIN, true);
    }

    @Override
    public void onRetrieveDisplayObjects() {
        super.onRetrieveDisplayObjects();
        // Hides the navigation view that drawer_main contains, so only the fragment container
        // shows.
        findViewById(R.id.navigation).setVisibility(View.GONE);
    }

    @Override
    public boolean canRotate() {
        // Rotation is allowed only from Android 8.0 (API 26) upward, the same rule as the title
        // dialogs.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void displayLoginDialog(final Context context, @StringRes int msgId, final boolean isModalSignin) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, 3);
        sweetAlertDialog.setTitle(msgId);
        sweetAlertDialog.setTitleSingleLine(false);
        sweetAlertDialog.setCancelText(android.R.string.cancel);
        sweetAlertDialog.setConfirmText(android.R.string.ok);
        // Confirming dismisses the dialog, then starts this activity with the given modal flag.
        sweetAlertDialog.setConfirmClickListener(sweetAlertDialog1 -> {
            sweetAlertDialog1.dismiss();
            context.startActivity(new Intent(context, AuthenticationActivity.class)
                    .putExtra(EXTRA_IS_MODAL_SIGNIN, isModalSignin));
        });
        sweetAlertDialog.show();
    }

    public static void clearPreferences(final SharedPreferences sharedPreferences) {
        // Every kept value is read before the clear, since reads after it would return only the
        // defaults.
        boolean isInitialised = sharedPreferences.getBoolean("isInitialised", false);
        boolean isUkOnly = sharedPreferences.getBoolean("source", false);
        boolean isDeviceWifiOnly = sharedPreferences.getBoolean("isDeviceWiFiOnly", false);
        // Missing keys are written back with their defaults, so after the call each of these keys
        // exists; for example, acceptedSpecialOffer becomes -1 if it was absent.
        long acceptedSpecialOffer = sharedPreferences.getLong("acceptedSpecialOffer", -1L);
        boolean isAutomaticDownloadEnabledAfterPurchase = SettingsFragment.isAutomaticDownloadEnabledAfterPurchase(sharedPreferences);
        boolean isAutomaticDownloadEnabledOnlyOnWifi = SettingsFragment.isAutomaticDownloadEnabledOnlyOnWifi(sharedPreferences);
        boolean hasAcceptedEULA = UserSettingsKt.hasAcceptedEULA(sharedPreferences);

        boolean isBigDownloadAllowedOnMobileNetworkSet = SettingsFragment.isBigDownloadAllowedOnMobileNetworkSet(sharedPreferences);
        // The big-download flag is read only when it was set, so an unset flag stays unset after
        // the wipe instead of being stored as false.
        boolean isBigDownloadAllowedOnMobileNetwork = isBigDownloadAllowedOnMobileNetworkSet ?
                SettingsFragment.isBigDownloadAllowedOnMobileNetwork(sharedPreferences) : false;

        // Library-owned settings are snapshotted into bundles because clear removes their keys
        // too.
        final Bundle versionBackup = SettingsUtil.backup(sharedPreferences);
        final Bundle ratingBackup = SmartAppRatingManager.backupSettings(sharedPreferences);
        final Bundle userPhoenixIdBackup = UserSettingsKt.backupPhoenixIdentifier(sharedPreferences);
        // apply updates the in-memory preferences at once, so the restores and writes below see
        // the cleared state before the disk write finishes.
        sharedPreferences.edit().clear().apply();

        SettingsUtil.restore(sharedPreferences, versionBackup);
        SmartAppRatingManager.restoreSettings(sharedPreferences, ratingBackup);
        UserSettingsKt.restorePhoenixIdentifier(sharedPreferences, userPhoenixIdBackup);

        // Each value goes through its own editor and apply. The two automatic-download flags were
        // read through SettingsFragment helpers but are written under these literal keys.
        sharedPreferences.edit().putBoolean("isInitialised", isInitialised).apply();
        sharedPreferences.edit().putBoolean("source", isUkOnly).apply();
        sharedPreferences.edit().putBoolean("isDeviceWiFiOnly", isDeviceWifiOnly).apply();
        sharedPreferences.edit().putBoolean("isAutomaticDownloadAllowed", isAutomaticDownloadEnabledAfterPurchase).apply();
        sharedPreferences.edit().putBoolean("isAutomaticDownloadOnlyOnWifi", isAutomaticDownloadEnabledOnlyOnWifi).apply();
        sharedPreferences.edit().putLong("acceptedSpecialOffer", acceptedSpecialOffer).apply();
        // EULA acceptance is recorded again only if it had been given, so an unaccepted state
        // stays absent.
        if (hasAcceptedEULA)
            UserSettingsKt.acceptEULA(sharedPreferences);

        if (isBigDownloadAllowedOnMobileNetworkSet) {
            SettingsFragment.setBigDownloadAllowedOnMobileNetwork(null, sharedPreferences, isBigDownloadAllowedOnMobileNetwork);
        }
    }
}

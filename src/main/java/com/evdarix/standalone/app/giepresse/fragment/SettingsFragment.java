/*
 * Shows the download and data saver settings screen and keeps each choice in SharedPreferences.
 * The static helpers read and write the same boolean keys, so other code can query them given only
 * a SharedPreferences. onCreateView binds the views, fetches the preferences, hides the
 * mobile-network options when "isDeviceWiFiOnly" is true, and applies the stored values to the
 * checkboxes. onCheckedChanged stores each toggle, and for two of the three checkboxes it also
 * logs a user property. On API 24 and above the data saver row opens the system screen, and its
 * status label is refreshed from the connectivity listener on resume and whenever the
 * restrict-background broadcast arrives.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender;
import com.evdarix.standalone.app.giepresse.app.EpresseConnectivityListener;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;

import fr.epresse.android.R;

import org.koin.java.KoinJavaComponent;

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.settings_fragment)
public final class SettingsFragment extends SimpleEpresseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, EpresseAnalyticsSender.AsyncAnalyticsRetriever
{

    /**
     * To store the references of the controls.
     */
    public RelativeLayout dataSaver;

    public View bigDownloadLayout;

    public CheckBox bigDownloadPreferenceCheckbox;

    public CheckBox automaticDownloadAfterPurchasePreferenceCheckbox;

    public View wifiOnlyPreferenceLayout;

    public CheckBox automaticDownloadOnWifiOnlyPreferenceCheckbox;

    /**
     * Label rewritten by setDataSaverMode; it is only assigned in onCreateView, so that method
     * needs the view to exist first.
     */
    public TextView dataSaverStatus;

    /**
     * Resolved from Koin when the fragment is constructed; it supplies the status enum used for
     * the label and the integer mode logged on click.
     */
    public final EpresseConnectivityListener connectivityListener = KoinJavaComponent.get(EpresseConnectivityListener.class);

    /**
     * The shared preferences used by the current class.
     */
    public SharedPreferences preferences;

    /**
     * Defaults to true, so automatic download after purchase counts as enabled until the user
     * unchecks it.
     */
    public static boolean isAutomaticDownloadEnabledAfterPurchase(SharedPreferences preferences)
    {
        return SettingsFragment.getBooleanValueForPreferenceWithName(preferences, "isAutomaticDownloadAllowed", true);
    }

    /**
     * Reports whether the key was ever stored, which a false from
     * isBigDownloadAllowedOnMobileNetwork cannot tell apart from an absent key.
     */
    public static boolean isBigDownloadAllowedOnMobileNetworkSet(SharedPreferences preferences)
    {
        return preferences.contains("isBigDownloadAllowedOnMobileNetwork");
    }

    /**
     * Defaults to false when the key is absent.
     */
    public static boolean isBigDownloadAllowedOnMobileNetwork(SharedPreferences preferences)
    {
        return SettingsFragment.getBooleanValueForPreferenceWithName(preferences, "isBigDownloadAllowedOnMobileNetwork", false);
    }

    public static void setBigDownloadAllowedOnMobileNetwork(Context applicationContext, SharedPreferences preferences, boolean value)
    {
        SettingsFragment.setBooleanValueForPreferenceWithName(preferences, "isBigDownloadAllowedOnMobileNetwork", value);
    }

    public static boolean isAutomaticDownloadEnabledOnlyOnWifi(SharedPreferences preferences)
    {
        return SettingsFragment.getBooleanValueForPreferenceWithName(preferences, "isAutomaticDownloadOnlyOnWifi", false);
    }

    /**
     * Thin wrapper over SharedPreferences.getBoolean, which throws ClassCastException if the key
     * holds a value of another type.
     */
    public static boolean getBooleanValueForPreferenceWithName(SharedPreferences preferences, final String preferenceName, final boolean defaultValue)
    {
        return preferences.getBoolean(preferenceName, defaultValue);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * right after sees the new value.
     */
    public static void setBooleanValueForPreferenceWithName(SharedPreferences preferences, final String preferenceName, final boolean value)
    {
        preferences.edit().putBoolean(preferenceName, value).apply();
    }

    @Override
    public AppPublics.BroadcastListener getBroadcastListener()
    {
        // A new listener is built on each call; it refreshes the status label when the system data
        // saver state changes.
        return new AppPublics.BroadcastListener()
        {
            @Override
            @AppPublics.UseNativeBroadcast
            public IntentFilter getIntentFilter()
            {
                return new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
            }

            @Override
            public void onReceive(Intent intent)
            {
                if (ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED.equals(intent.getAction()))
                {
                    SettingsFragment.this.setDataSaverMode();
                }
            }
        };
    }

    @Override
    public boolean surviveOnConfigurationChanged()
    {
        return true;
    }

    @Override
    public void onRetrieveBusinessObjectsCustom() throws LifeCycle.BusinessObjectUnavailableException
    {
    }

    @Override
    public boolean listenConnectivity()
    {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup group, Bundle bundle)
    {
        final View view = super.onCreateView(layoutInflater, group, bundle);
        bigDownloadPreferenceCheckbox = (CheckBox)view.findViewById(R.id.big_download_preference_checkbox);
        bigDownloadLayout = (View) view.findViewById(R.id.big_download_layout);
        automaticDownloadAfterPurchasePreferenceCheckbox = (CheckBox) view.findViewById(R.id.automatic_download_preference_checkbox);

        wifiOnlyPreferenceLayout = (View) view.findViewById(R.id.wifiOnlyPreferenceLayout);
        automaticDownloadOnWifiOnlyPreferenceCheckbox = (CheckBox) view.findViewById(R.id.wifiOnlyPreferenceCheckbox);

        dataSaverStatus = view.findViewById(R.id.datasaver_status_textview);

        dataSaver = view.findViewById(R.id.data_saver_preference);
        // The system data saver settings screen and the restrict-background status exist from API
        // 24 (N); older devices get the row hidden and no click listener on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            dataSaver.setOnClickListener(this);
            dataSaver.setVisibility(View.VISIBLE);
        }
        else
        {
            dataSaver.setVisibility(View.GONE);
        }

        toolbar.setTitle(R.string.more_options_configure);

        // Must be assigned before the listeners below are attached, since onCheckedChanged writes
        // through this field.
        preferences = getPreferences();
        // When this flag is true, both mobile-network options are hidden and their listeners are
        // never attached, so their stored values can't be changed from this screen.
        final boolean isDeviceWiFiOnly = preferences.getBoolean("isDeviceWiFiOnly", false);

        if (!isDeviceWiFiOnly)
        {
            // The listener is attached before setChecked, so if the stored value differs from the
            // layout's initial state, onCheckedChanged runs and stores the same value again.
            bigDownloadPreferenceCheckbox.setOnCheckedChangeListener(this);
            bigDownloadPreferenceCheckbox.setChecked(SettingsFragment.isBigDownloadAllowedOnMobileNetwork(preferences));
        }
        else
        {
            bigDownloadLayout.setVisibility(View.GONE);
        }

        if (!isDeviceWiFiOnly)
        {
            automaticDownloadOnWifiOnlyPreferenceCheckbox.setOnCheckedChangeListener(this);
            automaticDownloadOnWifiOnlyPreferenceCheckbox.setChecked(SettingsFragment.isAutomaticDownloadEnabledOnlyOnWifi(preferences));
        }
        else
        {
            wifiOnlyPreferenceLayout.setVisibility(View.GONE);
        }

        // Shown and wired on every device, unlike the two options above.
        automaticDownloadAfterPurchasePreferenceCheckbox.setOnCheckedChangeListener(this);
        automaticDownloadAfterPurchasePreferenceCheckbox.setChecked(SettingsFragment.isAutomaticDownloadEnabledAfterPurchase(preferences));

        return view;
    }

    @Override
    public void onRetrieveBusinessObjectsDone()
    {
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
    {
        final Context applicationContext = compoundButton.getContext();

        String preferenceName = null;

        EpresseApplication.FirebaseUserAttributesName firebaseUserAttributesName = null;

        // The big-download checkbox goes through the static setter and leaves preferenceName null,
        // so it skips the write and the analytics below; checking it stores true under
        // isBigDownloadAllowedOnMobileNetwork and logs nothing.
        if (compoundButton == bigDownloadPreferenceCheckbox)
        {
            setBigDownloadAllowedOnMobileNetwork(applicationContext, preferences, isChecked);
        }
        else if (compoundButton == automaticDownloadAfterPurchasePreferenceCheckbox)
        {
            preferenceName = "isAutomaticDownloadAllowed";
            firebaseUserAttributesName = EpresseApplication.FirebaseUserAttributesName.optin_dl_post_achat;
        }
        else if (compoundButton == automaticDownloadOnWifiOnlyPreferenceCheckbox)
        {
            preferenceName = "isAutomaticDownloadOnlyOnWifi";
            firebaseUserAttributesName = EpresseApplication.FirebaseUserAttributesName.optin_dl_wifi;
        }
        // Null here means the big-download box or any other button, and neither needs further
        // work.
        if (preferenceName != null)
        {
            preferences.edit().putBoolean(preferenceName, isChecked).apply();
            if (firebaseUserAttributesName != null)
            {
                // The property key is the enum constant's name and the value is the new state;
                // unchecking the WiFi-only box, for example, logs optin_dl_wifi = false.
                final Bundle userProperties = new Bundle();
                userProperties.putBoolean(firebaseUserAttributesName.name(), isChecked);
                EpresseApplication.getEpresseAnalyticsSender().logUserProperties(applicationContext, userProperties);
            }
        }
    }

    @Override
    public void onResume()
    {
        // Refreshing here picks up data saver changes made while the fragment was not in front,
        // such as in the system screen opened by onClick.
        super.onResume();
        setDataSaverMode();
    }

    @Override
    public void onClick(View v)
    {
        // This check keeps the API 24 settings action from running on older devices, even if the
        // row gets a click.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (v == dataSaver)
            {
                final Bundle params = new Bundle();
                // The current restriction is logged as an integer before leaving, recording the
                // state the user started from.
                params.putInt("currentMode", connectivityListener.getRestrictBackgroundInt());
                EpresseApplication.getEpresseAnalyticsSender().logEvent(v.getContext(), EpresseApplication.AzMEEventName.datasaver_clic.name(), params);
                // Opens the system data saver exemption screen for this app's package, given as a
                // package: URI.
                startActivity(new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:fr.epresse.android")));
            }
        }
    }

    /**
     * The analytics screen name used to store the user actions in the current screen
     *
     * @return the screen name
     */
    @Override
    public String getAnalyticsScreenName()
    {
        return EpresseApplication.AnalyticsScreenName.configurer.name();
    }

    /**
     * The extra bundle attached to analytics screen name events.
     *
     * @return a bundle to store extra information attached to the analytics screen name event
     */
    @Override
    public Bundle getAnalyticsExtraInfo()
    {
        return null;
    }

    public final void setDataSaverMode()
    {
        // Any status value other than the three listed falls to the default label.
        switch (connectivityListener.getRestrictBackgroundStatus())
        {
            case DISABLED:
                dataSaverStatus.setText(R.string.allow_data_saver_disabled);
                break;
            case ENABLED:
                dataSaverStatus.setText(R.string.allow_data_saver_enabled);
                break;
            case WHITELISTED:
                dataSaverStatus.setText(R.string.allow_data_saver_whitelisted);
                break;
            default:
                dataSaverStatus.setText(R.string.allow_data_saver_default);
                break;
        }
    }
}

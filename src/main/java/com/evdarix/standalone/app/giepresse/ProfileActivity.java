/*
 * Hosts ProfileFragment in a single container and lets other code drive its fragment stack through
 * local broadcasts. An "openProfileFragmentAction" broadcast names a SmartFragment subclass, which
 * is instantiated by reflection and pushed onto the back stack. A "goToProfileRootFragmentAction"
 * broadcast acts like a back press. On creation the activity rebroadcasts the launching intent's
 * "deepLink" extra as "handleDeepLinkInFragment" for the hosted fragment.
 */
package com.evdarix.standalone.app.giepresse;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.evdarix.standalone.app.giepresse.fragment.ProfileFragment;
import com.talvovel.droid4me.analytics.AnalyticsLogger;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.app.SmartFragment;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import fr.epresse.android.R;

@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.container_activity, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseIcon, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.None, fragmentClass = ProfileFragment.class, fragmentContainerIdentifier = R.id.fragmentContainer)
public final class ProfileActivity
        extends EpresseActivity
        implements AppPublics.BroadcastListenerProvider
{

    @Override
    public AppPublics.BroadcastListener getBroadcastListener()
    {
        return new AppPublics.BroadcastListener()
        {

            @Override
            public IntentFilter getIntentFilter()
            {
                final IntentFilter intentFilter = new IntentFilter("openProfileFragmentAction");
                intentFilter.addAction("goToProfileRootFragmentAction");
                intentFilter.addAction("connectivityChangedAction");
                return intentFilter;
            }

            @Override
            public void onReceive(android.content.Intent intent)
            {
                if ("openProfileFragmentAction".equals(intent.getAction()))
                {
                    // The extra must hold a fully qualified class name with a public no-argument
                    // constructor. A null or unknown name, a class that is not a SmartFragment
                    // (which fails on the assignment after newInstance) or a failing constructor
                    // all end in the catch below, which only logs a warning.
                    final String fragmentClassName = intent.getStringExtra("fragmentClassName");
                    try
                    {
                        @SuppressWarnings("rawtypes") final Class<? extends SmartFragment> fragmentClass = (Class<? extends SmartFragment>) Class
                                .forName(fragmentClassName);
                        final SmartFragment fragment = fragmentClass.newInstance();
                        // Arguments are optional; without a "bundleExtra" the fragment is created
                        // with no arguments.
                        final Bundle bundle = intent.getBundleExtra("bundleExtra");
                        if (bundle != null)
                        {
                            fragment.setArguments(bundle);
                        }
                        // Adding rather than replacing keeps the previous fragment underneath, and
                        // addToBackStack lets back navigation pop the new one.
                        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment)
                                .addToBackStack(null).commit();
                    }
                    catch (Exception exception)
                    {
                        if (Smartable.log.isWarnEnabled())
                        {
                            Smartable.log.warn("Unable to open the fragment '" + fragmentClassName + "'", exception);
                        }
                    }
                }
                else if ("goToProfileRootFragmentAction".equals(intent.getAction()))
                {
                    // This counts as a single back press, so it pops one level. When several
                    // fragments are stacked, it does not necessarily return to the root.
                    onBackPressed();
                }
            }

        };
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The deep link type, possibly null, is forwarded to the hosted fragment through a local
        // broadcast after the fragment setup in super.onCreate.
        final java.io.Serializable deepLink = getIntent().getSerializableExtra("deepLink");
        final Intent handleDeepLinkIntent = new Intent("handleDeepLinkInFragment")
                .putExtra("deepLink", deepLink);
        // The extra is forwarded even when it is null, so receivers get a
        // "handleDeepLinkInFragment" broadcast on every creation, including recreation from the
        // same intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(handleDeepLinkIntent);
    }

}

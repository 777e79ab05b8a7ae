/*
 * Shows the "more options" menu and sends each tapped row to its action. onCreateView binds the
 * views and points every click listener at this fragment. onClick first checks that the host
 * activity is alive, then goes back, broadcasts a request to open SettingsFragment, logs analytics
 * and composes a contact or share e-mail through ProfileFragment, or opens the LeakCanary
 * activity. The user record used in contact e-mails is loaded in onRetrieveBusinessObjectsCustom
 * and read in onClick. On non-smartphone devices, onConfigurationChanged sizes the content area
 * from a resource fraction.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evdarix.standalone.app.giepresse.EpresseApplication;
import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender;
import com.evdarix.standalone.app.giepresse.db.User;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.ext.LeakCanary_extKt;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import fr.epresse.android.R;

import org.koin.java.KoinJavaComponent;

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.authentication_more_options,
    layoutIdentifier = R.layout.settings_more_options_fragment)
@AppPublics.SendLoadingIntentAnnotation
public class SettingsMoreOptionsFragment extends SimpleEpresseFragment implements View.OnClickListener, EpresseAnalyticsSender.AsyncAnalyticsRetriever
{

    /**
     * To store the references of the controls.
     */
    public ImageButton backButton;

    public View configure;

    public View submitIdea;

    public View reportBug;

    public View shareApp;

    public ViewGroup content;

    public View leaks;

    /**
     * The user identifiers, used when composing the contact e-mails.
     */
    public User userIdentifiers;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup group, Bundle bundle)
    {
        final View view = super.onCreateView(layoutInflater, group, bundle);

        backButton = (ImageButton) view.findViewById(R.id.backButton);
        configure = view.findViewById(R.id.configure);
        submitIdea = view.findViewById(R.id.submit_idea);
        reportBug = view.findViewById(R.id.report_bug);
        shareApp = view.findViewById(R.id.shareApp);
        content = (ViewGroup) view.findViewById(R.id.content);
        leaks = view.findViewById(R.id.leaks);

        // The root view also gets the listener; it matches no branch in onClick, so a tap on the
        // background is consumed without effect.
        view.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shareApp.setOnClickListener(this);
        leaks.setOnClickListener(this);
        configure.setOnClickListener(this);
        submitIdea.setOnClickListener(this);
        reportBug.setOnClickListener(this);

        return view;
    }

    @Override
    public void onRetrieveBusinessObjectsCustom() throws LifeCycle.BusinessObjectUnavailableException
    {
        // Read from the Koin-provided UserDatabase; the field stays null until this runs, and
        // onClick passes that null on if a row is tapped earlier.
        userIdentifiers = KoinJavaComponent.<UserDatabase>get(UserDatabase.class).getUser();
    }

    @Override
    public void onRetrieveBusinessObjectsDone()
    {
    }

    @Override
    public void onClick(View view)
    {
        final Activity parentActivity = getActivity();
        // Clicks are ignored once the host is gone or finishing, since every branch needs a live
        // activity for navigation, intents or e-mail.
        if (parentActivity != null && !parentActivity.isFinishing())
        {
            if (view == backButton)
            {
                getActivity().onBackPressed();
            }
            else if (view == configure)
            {
                // We ask to open the settings fragment
                final Intent openProfileFragmentAction = new Intent("openProfileFragmentAction").putExtra("fragmentClassName", SettingsFragment.class.getName());
                LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(openProfileFragmentAction);
            }
            else if (view == submitIdea)
            {
                // The idea and bug branches differ only in the analytics type value and the
                // subject resource; both log the same event name.
                final Bundle params = new Bundle();
                params.putString("type", "id\u00e9e");
                EpresseApplication.getEpresseAnalyticsSender().logEvent(parentActivity, EpresseApplication.AzMEEventName.profil_envoi_email.name(), params);
                ProfileFragment.handleContactEmail(parentActivity, getAggregate(), userIdentifiers, R.string.contact_suggestions_subject);
            }
            else if (view == reportBug)
            {
                final Bundle params = new Bundle();
                params.putString("type", "bug");
                EpresseApplication.getEpresseAnalyticsSender().logEvent(parentActivity, EpresseApplication.AzMEEventName.profil_envoi_email.name(), params);
                ProfileFragment.handleContactEmail(parentActivity, getAggregate(), userIdentifiers, R.string.contact_support_subject);
            }
            else if (view == shareApp)
            {
                // Sharing logs its event with no extra parameters.
                EpresseApplication.getEpresseAnalyticsSender().logEvent(parentActivity, EpresseApplication.AzMEEventName.profil_partager_application.name(), null);
                ProfileFragment.handleShareAppEmail(parentActivity);
            }
            else if (view == leaks)
            {
                LeakCanary_extKt.startLeakCanaryActivity(parentActivity);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only non-smartphone layouts get their content width adjusted; the null check covers a
        // configuration change that arrives before onCreateView has bound content.
        if(!EpresseApplication.getApplicationConstants().isSmartphone)
        {
            if (content != null)
            {
                final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) content.getLayoutParams();
                final TypedValue percent = new TypedValue();
                // Passing true resolves references so the TypedValue holds the final float.
                // Reading it again on each change picks up the value for the new configuration; a
                // value of 0.6, for example, makes content 60% of the parent's width.
                getResources().getValue(R.integer.ordering_options_percent, percent, true);
                params.matchConstraintPercentWidth = percent.getFloat();
                content.setLayoutParams(params);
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
        return EpresseApplication.AnalyticsScreenName.profil_plus_options.name();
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
}

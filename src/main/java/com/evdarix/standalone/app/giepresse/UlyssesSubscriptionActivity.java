/*
 * Presents a subscription offer passed in the launching intent and lets the user subscribe once
 * the terms are accepted. Texts come from the offer's subscription popup. The subscribe button
 * stays disabled until the terms checkbox is checked, and tapping the terms row toggles that box.
 * Subscribing logs analytics, shows a non-cancelable progress dialog and runs the web call through
 * SmartCommands, after which the dialog turns into a success or error alert. Confirming success
 * sends a local SUBSCRIPTION_SUCCESS_ACTION broadcast, which this activity receives to dismiss the
 * dialog and finish.
 */
package com.evdarix.standalone.app.giepresse;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evdarix.standalone.app.giepresse.app.EpresseAnalyticsSender;
import com.evdarix.standalone.app.giepresse.app.UserSettingsKt;
import com.evdarix.standalone.app.giepresse.bo.epresse.Offer;
import com.evdarix.standalone.app.giepresse.bo.epresse.UlyssesSubscriptionResponse;
import com.evdarix.standalone.app.giepresse.widget.EpresseLinkMovementMethod;
import com.evdarix.standalone.app.giepresse.widget.SweetAlertDialog;
import com.evdarix.standalone.app.giepresse.widget.WidgetUtilsKt;
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.ext.app.ActivityAnnotations;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

import fr.epresse.android.R;

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.ulysses_subscription_activity, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsDrawer, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseLogo)
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false)
public final class UlyssesSubscriptionActivity
        extends EpresseActivity
        implements AppPublics.BroadcastListenerProvider, View.OnClickListener, CompoundButton.OnCheckedChangeListener, EpresseAnalyticsSender.AsyncAnalyticsRetriever
{

    /**
     * Extra key under which openUlyssesSubscriptionScreen stores the Serializable offer and
     * onRetrieveDisplayObjects reads it back.
     */
    public static String OFFER_EXTRA = "offer";

    /**
     * Local broadcast action sent when the user confirms the success alert; the listener below
     * finishes this activity when it arrives.
     */
    public static String SUBSCRIPTION_SUCCESS_ACTION = "subscriptionSuccess";

    /**
     * Created when a subscription starts and reused to show the outcome; null until then.
     */
    public SweetAlertDialog sweetAlertDialog;

    public View ulyssesTermValidationLayout;

    public CheckBox ulyssesTermValidationCheckbox;

    public TextView ulyssesSubscribtionButton;

    /**
     * Stays null when the intent carries no offer, and in that case the screen finishes before
     * filling its texts.
     */
    public Offer offer = null;

    /**
     * Stores the offer as a Serializable extra under OFFER_EXTRA and starts the screen from the
     * given context.
     */
    public static void openUlyssesSubscriptionScreen(final Context context, final Offer offer)
    {
        final Intent intent = new Intent(context, UlyssesSubscriptionActivity.class);
        intent.putExtra(UlyssesSubscriptionActivity.OFFER_EXTRA, offer);
        context.startActivity(intent);
    }

    @Override
    public void onRetrieveDisplayObjects()
    {
        super.onRetrieveDisplayObjects();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The navigation icon closes the screen directly instead of going up through a parent.
        if (toolbar != null)
        {
            toolbar.setTitle("");
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
            toolbar.setVisibility(View.VISIBLE);
        }

        final TextView ulyssesOfferTitle = findViewById(R.id.ulyssesOfferTitle);
        final TextView ulyssesAsteriskDescription = findViewById(R.id.ulyssesAsteriskDescription);
        TextView whitelabel = findViewById(R.id.whitelabelCaption);
        final TextView ulyssesPrice = findViewById(R.id.ulyssesPrice);
        ulyssesTermValidationLayout = findViewById(R.id.ulyssesTermValidationLayout);
        ulyssesTermValidationLayout.setOnClickListener(this);
        final TextView ulyssesTermValidationText = findViewById(R.id.ulyssesTermValidationText);
        ulyssesTermValidationCheckbox = findViewById(R.id.ulyssesTermValidationCheckbox);
        ulyssesTermValidationCheckbox.setOnCheckedChangeListener(this);
        ulyssesSubscribtionButton = findViewById(R.id.ulyssesSubscribtionButton);
        ulyssesSubscribtionButton.setOnClickListener(this);
        // Starts disabled; onCheckedChanged enables it only while the terms checkbox is checked.
        ulyssesSubscribtionButton.setEnabled(false);

        final Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            offer = (Offer) extras.getSerializable(OFFER_EXTRA);
        }
        // Without an offer there is nothing to show or buy, so the screen closes. The reads below
        // need a non-null supplement, popups and subscriptionPopup.
        if (offer == null)
        {
            finish();
            return;
        }

        final Offer.OfferAdditionnalInfo.OfferPopups.SubscriptionPopup subscriptionPopup = offer.supplement.popups.subscriptionPopup;

        // Properly displays elements of the ulysses offer
        ulyssesOfferTitle.setText(subscriptionPopup.title);
        ulyssesAsteriskDescription.setText(subscriptionPopup.subtitle);

        whitelabel.setText(subscriptionPopup.whitelabel_caption);

        ulyssesPrice.setText(subscriptionPopup.price);
        // The terms are rendered as HTML, unlike the other texts, which are set as plain strings.
        WidgetUtilsKt.setTextFromHtml(ulyssesTermValidationText, subscriptionPopup.terms);
        ulyssesTermValidationText.setMovementMethod(new EpresseLinkMovementMethod()); // to be able to handle mail / web link
    }

    @Override
    public AppPublics.BroadcastListener getBroadcastListener()
    {
        return new AppPublics.BroadcastListener()
        {

            @Override
            public IntentFilter getIntentFilter()
            {
                return new IntentFilter(SUBSCRIPTION_SUCCESS_ACTION);
            }

            @Override
            public void onReceive(Intent intent)
            {
                // Within this class the action is sent only from the success alert's confirm
                // button, so after an error the screen stays open for another try.
                if (SUBSCRIPTION_SUCCESS_ACTION.equals(intent.getAction()))
                {
                    if (sweetAlertDialog != null)
                    {
                        sweetAlertDialog.dismiss();
                    }
                    finish();
                }
            }

        };
    }

    @Override
    public void onClick(View v)
    {
        // Both analytics senders record the start event before any network call, so a start is
        // logged even when the subscription then fails.
        if (v == ulyssesSubscribtionButton)
        {
            EpresseApplication.getEpresseAnalyticsSender().logEvent(this, EpresseApplication.AzMEEventName.ulysse_demarrage.name(), null);
            EpresseApplication.getBatchAnalyticsSender().logEvent(EpresseApplication.AzMEEventName.ulysse_demarrage.name());

            final String buyUrl = offer.supplement.buyUrl;
            // The progress dialog has to exist before the command runs, because changePopupStyle
            // restyles this same instance.
            createAndShowProgressPopup();

            SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(this)
            {

                // Called from runGuarded and from onThrowable, so the dialog changes are posted
                // with runOnUiThread. Nothing happens once the activity is finishing or if the
                // dialog is null.
                public final void changePopupStyle(final boolean isSubscriptionSuccessful)
                {
                    if (!isFinishing())
                    {
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if (sweetAlertDialog != null)
                                {
                                    if (isSubscriptionSuccessful)
                                    {
                                        // success alert
                                        sweetAlertDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                                        // Confirming the success alert dismisses it and broadcasts
                                        // success, which closes this activity through the listener
                                        // above.
                                        sweetAlertDialog.setTitle(R.string.ulysses_subscription_successful);

                                        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                                        {
                                            public void onClick(SweetAlertDialog dialog)
                                            {
                                                dialog.dismiss();
                                                LocalBroadcastManager.getInstance(UlyssesSubscriptionActivity.this)
                                                        .sendBroadcast(new Intent(SUBSCRIPTION_SUCCESS_ACTION));
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // error alert
                                        sweetAlertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                        sweetAlertDialog.setTitle(R.string.ulysses_subscription_failed);

                                        // On failure the confirm button only dismisses the alert,
                                        // leaving the checked terms and the enabled button in
                                        // place for a retry.
                                        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                                        {
                                            public void onClick(SweetAlertDialog dialog)
                                            {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void runGuarded() throws Exception
                {

                    // A response whose success flag is false is turned into an exception, so it
                    // ends the same way as any other failure thrown from runGuarded.
                    final UlyssesSubscriptionResponse ulyssesSubscriptionResponse = WebServicesWrapper
                            .getEpresseServicesInstance().subscribeToUlysse(buyUrl);

                    if (!ulyssesSubscriptionResponse.success)
                    {
                        throw new Exception(
                                "Ulysses subscription failed with error message = '" + ulyssesSubscriptionResponse.error + "'");
                    }
                    changePopupStyle(true);
                }

                @Override
                public Throwable onThrowable(final Throwable throwable)
                {
                    changePopupStyle(false);
                    // Every failure turns the popup into an error alert. Failures that are not
                    // connectivity problems, including a false success flag, are also reported
                    // through the application's exception handler.
                    if (!ActivityController.IssueAnalyzer.isAConnectivityProblem(throwable))
                    {
                        ((EpresseApplication.EpresseExceptionHandler) ActivityController.getInstance().getExceptionHandler())
                                .reportIssueIfNecessary(true, new Exception(throwable));
                    }
                    return null;
                }

            });
        }
        else if (v == ulyssesTermValidationLayout)
        {
            // Tapping anywhere on the terms row flips the checkbox, which fires onCheckedChanged
            // and updates the subscribe button.
            ulyssesTermValidationCheckbox.setChecked(!ulyssesTermValidationCheckbox.isChecked());
        }
    }

    public final void createAndShowProgressPopup()
    {
        // progress alert
        sweetAlertDialog = new SweetAlertDialog(this, 5);
        sweetAlertDialog.setTitle(R.string.ulysses_subscription_in_progress);
        sweetAlertDialog.setTitleSingleLine(false);
        sweetAlertDialog.setConfirmText(R.string.dialog_ok);
        // Not cancelable, so a back press cannot dismiss the dialog while the request runs.
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        ulyssesSubscribtionButton.setEnabled(isChecked);
    }

    @Override
    public String getAnalyticsScreenName()
    {
        // Former Odyssey users get a distinct screen name, so their views of this screen are
        // counted separately.
        return UserSettingsKt.isAFormerOdysseyUser(this) ? EpresseApplication.AnalyticsScreenName.ulysse_odyssee_souscription.name()
                : EpresseApplication.AnalyticsScreenName.ulysse_souscription.name();
    }

    @Override
    public Bundle getAnalyticsExtraInfo()
    {
        // No extra analytics parameters are attached for this screen.
        return null;
    }

}

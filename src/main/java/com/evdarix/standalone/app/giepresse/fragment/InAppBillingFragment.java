/*
 * Base fragment that manages a Play Billing client through its lifecycle. After the view is
 * created it builds the client once and connects. A successful setup queries in-app product
 * details, dispatches queued IabTask objects and records the state, while a failed setup shows an
 * error dialog. A disconnect resets the state and reconnects after a delay that doubles up to a
 * 15-minute cap. Subclasses queue billing work with addIabTask and receive purchase changes
 * through the abstract onPurchasesUpdated. The connection is ended in onDestroy.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.ext.app.LoadingAndErrorInterceptor;

import fr.epresse.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A fragment that is enabled for the in app requirements.
 *
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
@AppPublics.SendLoadingIntentAnnotation
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation
public abstract class InAppBillingFragment extends SimpleEpresseFragment {



    /**
     * One main-looper handler shared by all instances, used to post delayed reconnect attempts.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public BillingClient billingClient;
    /**
     * Delay before the next reconnect attempt; it doubles after each scheduled attempt and is
     * capped at 900000 ms.
     */
    public long reconnectMilliseconds = 1000L;
    /**
     * Tasks waiting for a connected client; the list is additionally locked during iteration
     * because iterating a synchronized list is not atomic.
     */
    public final List<IabTask> iabTasks = Collections.synchronizedList(new ArrayList<IabTask>());
    /**
     * Written by the connection callbacks: successful or failed setup, and back to not started on
     * disconnect.
     */
    public IabStatus iabSetupState = IabStatus.SETUP_RESULT_NOT_STARTED;

    /**
     * Status of the in-app billing module setup.
     */
    public enum IabStatus {
        SETUP_RESULT_SUCCESSFUL,
        SETUP_RESULT_FAILED,
        SETUP_RESULT_NOT_STARTED,
        SETUP_DISPOSED,
        SETUP_IN_PROGRESS
    }

    public final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            if (Smartable.log.isDebugEnabled()) {
                Smartable.log.debug("onSkuDetailsResponse onPurchasesUpdated");
                Smartable.log.debug("onSkuDetailsResponse purchase " + list);
            }

            // Forwards every purchase update, together with the client, to the subclass.
            InAppBillingFragment.this.onPurchasesUpdated(billingResult, list, billingClient);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up here, once the fragment has a context, so the client can be built.
        setUpBillingClient();
    }

    public final void setUpBillingClient() {
        if (Smartable.log.isDebugEnabled()) {
            Smartable.log.debug("onBillingSetupFinished setUpBillingClient");
        }

        try {
            // The client is built only once and only while attached; later calls reuse it.
            if (billingClient == null && getContext() != null) {
                billingClient = BillingClient.newBuilder(getContext())
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build();
            }

            // Called even for an existing client; startConnection returns without action when the
            // client is null or already ready.
            startConnection();
        } catch (Exception e) {
            if (Smartable.log.isDebugEnabled()) {
                Smartable.log.debug("InAppBilling - setUpBillingClient error with " + e.getLocalizedMessage());
            }
        }
    }

    public final void startConnection() {
        try {
            // Only a client that exists and is not ready starts a new connection.
            if (billingClient != null && !billingClient.isReady()) {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public synchronized void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (Smartable.log.isDebugEnabled()) {
                                Smartable.log.debug("onBillingSetupFinished with success");
                            }

                            // The billing client is ready.
                            // Query for the available products.
                            queryAvailableProducts();

                            // Run the operations that were sent while the client was not ready:
                            runIabTasks();
                            // Set after the tasks are dispatched; the tasks themselves run later
                            // on the UI thread.
                            iabSetupState = IabStatus.SETUP_RESULT_SUCCESSFUL;

                        } else {
                            if (Smartable.log.isDebugEnabled()) {
                                Smartable.log.debug("onBillingSetupFinished with error message '" + billingResult.getDebugMessage() + "'");
                            }

                            // We can't do anything, we are unavailable.
                            displayIabErrorDialog(billingResult);
                            // Setup failure keeps queued tasks in the list, because runIabTasks is
                            // not reached on this path.
                            iabSetupState = IabStatus.SETUP_RESULT_FAILED;
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        if (Smartable.log.isDebugEnabled()) {
                            Smartable.log.debug("onBillingSetupFinished onBillingServiceDisconnected");
                        }

                        // Reconnects with this same listener, so later results flow through the
                        // same callbacks.
                        iabSetupState = IabStatus.SETUP_RESULT_NOT_STARTED;
                        // Try to restart the connection with an exponential backoff.
                        retryBillingServiceConnectionWithExponentialBackoff(this);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void retryBillingServiceConnectionWithExponentialBackoff(BillingClientStateListener billingClientStateListener) {
        // Posts the reconnect on the main thread with the current delay, then doubles it. Starting
        // at 1000 ms the delays are 1 s, 2 s, 4 s and so on up to 512 s. The next doubling gives
        // 1024000, which min limits to 900000, so 900 s is used from then on.
        handler.postDelayed(() -> billingClient.startConnection(billingClientStateListener), reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, 900000L);
    }

    public final void queryAvailableProducts() {
        final List<String> skuIdList = new ArrayList<>();


        // Requests details for the SKUs in the list as one-time in-app products.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuIdList)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {

            // Process the result.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (Smartable.log.isDebugEnabled()) {
                    Smartable.log.debug("onSkuDetailsResponse with success");
                }

                // We are ready!
                if (skuDetailsList != null && Smartable.log.isDebugEnabled()) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Smartable.log.debug(" -- Purchase : " + skuDetails.getSku());
                        Smartable.log.debug(" -- SKU : " + skuDetails.getSku() + " " + skuDetails.getPrice());
                    }
                }

            } else {
                if (Smartable.log.isDebugEnabled()) {
                    Smartable.log.debug("onSkuDetailsResponse with error message '" + billingResult.getDebugMessage() + "'");
                }

                // We can't do anything, we are unavailable.
                displayIabErrorDialog(billingResult);
            }

        });
    }

    @Override
    public void onRetrieveBusinessObjectsCustom() throws LifeCycle.BusinessObjectUnavailableException {
        // Only logs here; subclasses that need business objects override this method.
        if (Smartable.log.isDebugEnabled()) {
            Smartable.log.debug("onRetrieveBusinessObjectsCustom start");
            Smartable.log.debug("onRetrieveBusinessObjectsCustom billingClient = " + billingClient);
        }
    }

    /**
     * This method runs the given task when the {@link BillingClient} is ready.
     *
     * @param task the in-app billing task
     */
    public void addIabTask(IabTask task) {
        // The task is queued first and run at once only if the client is already connected;
        // otherwise it waits for a successful setup.
        synchronized (iabTasks) {
            iabTasks.add(task);
        }
        runIabTasks();
    }

    @Override
    public void onDestroy() {
        if (Smartable.log.isDebugEnabled()) {
            Smartable.log.debug("onBillingSetupFinished onDestroy");
        }

        if (billingClient != null) {
            // Ends the connection; the billingClient field keeps its reference.
            billingClient.endConnection();
        }
        super.onDestroy();
    }

    public final void runIabTasks() {
        // Tasks run only when a client exists, is ready, and reports the CONNECTED state.
        if (billingClient != null && billingClient.isReady()) {
            if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
                synchronized (iabTasks) {

                    for (final Iterator<IabTask> iterator = iabTasks.iterator(); iterator.hasNext(); ) {
                        IabTask task = iterator.next();
                        // Each task is posted to the UI thread with the current client; if the
                        // activity is gone or finishing, the task stays queued.
                        final Activity activity = getActivity();
                        if (activity == null || activity.isFinishing() == true) {
                            // No op
                        } else {
                            activity.runOnUiThread(() -> {
                                task.runIabTask(billingClient);
                                iterator.remove();
                            });
                        }
                    }
                }
            }
        }
    }

    public void displayIabErrorDialog(final BillingResult iabResult) {
        // A user cancellation shows no dialog, and neither does any error while the fragment is
        // detached.
        if (iabResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED
                && getContext() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.problem);
            builder.setMessage(getString(R.string.billing_problem));
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());
            builder.show();
        }
    }

    /**
     * Implemented by subclasses to handle purchase results delivered by the billing client's
     * listener.
     */
    public abstract void onPurchasesUpdated(final BillingResult billingResult, List<Purchase> list, BillingClient billingClient);

    /**
     * Represents an in-app billing task.
     */
    public interface IabTask {

        /**
         * Implements the task.
         */
        void runIabTask(final BillingClient billingClient);

    }

}

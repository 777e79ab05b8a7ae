/*
 * Base fragment that inflates the layout named by its aggregate's fragment annotation, sets up
 * toolbar back navigation, reads a premium kiosk flag from its arguments and can pulse a loading
 * view. The final onRetrieveBusinessObjects times and logs the subclass's
 * onRetrieveBusinessObjectsCustom. onBusinessObjectsRetrieved then posts this fragment, as a
 * Runnable, to the UI thread, where run calls onRetrieveBusinessObjectsDone. Shared state is
 * toggled by lifecycle callbacks: isPaused by onResume and onPause, isFragmentInitialized by
 * onFulfillDisplayObjects, and loadingAnimatorMap, which animateView fills and onDestroyView
 * drains.
 */
package com.evdarix.standalone.app.giepresse.fragment;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.evdarix.standalone.app.giepresse.EpresseActivity;
import com.evdarix.standalone.app.giepresse.app.EpresseFragmentAggregate;
import com.evdarix.standalone.app.giepresse.db.UserDatabase;
import com.evdarix.standalone.app.giepresse.db.UserType;
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.support.v4.app.SmartFragment;

import fr.epresse.android.R;

import java.util.HashMap;
import java.util.Map;

import org.koin.java.KoinJavaComponent;

@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
public abstract class EpresseFragment extends SmartFragment<EpresseFragmentAggregate> implements AppPublics.BroadcastListenersProvider, Runnable {

    public Toolbar toolbar;
    public boolean isPremiumKiosk = false;
    public boolean isPaused;

    /**
     * Maps each pulsing loading view to its animator so onDestroyView can end every one of them;
     * entries are added only by animateView.
     */
    public final Map<View, ObjectAnimator> loadingAnimatorMap = new HashMap<>();
    public boolean isAnalyticsStartActivity = false;
    /**
     * Becomes true in onFulfillDisplayObjects and is not reset anywhere in this class.
     */
    public boolean isFragmentInitialized = false;

    @Override
    public int getBroadcastListenersCount() {
        // Position 0 is the connectivity listener; position 1 comes from the overridable
        // getBroadcastListener().
        return 2;
    }

    @Override
    public AppPublics.BroadcastListener getBroadcastListener(int position) {
        // Only position 0 gets the connectivity listener; every other position, including 1, falls
        // through to getBroadcastListener().
        if (position == 0) {
            return new AppPublics.BroadcastListener() {

                @Override
                public IntentFilter getIntentFilter() {
                    return new IntentFilter("connectivityChangedAction");
                }

                @Override
                public void onReceive(Intent intent) {
                }
            };
        }
        return getBroadcastListener();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Enables the options menu, which onResume rebuilds through invalidateOptionsMenu.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The aggregate restores its own state first, with a null bundle on first creation, and
        // then supplies the layout id through its fragment annotation.
        getAggregate().onRestoreInstanceState(savedInstanceState);
        final View view = inflater.inflate(getAggregate().getFragmentAnnotation().layoutIdentifier(), container, false);
        toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Clears the default title; subclasses such as HomeArticlyFragment put their text in a
            // custom title view.
            toolbar.setTitle("");
        }
        if (getArguments() != null) {
            // A missing key yields false, and missing arguments leave the field at its default
            // false.
            isPremiumKiosk = getArguments().getBoolean("isPremiumKiosk", false);
        }

        // Off by default; only subclasses that override shouldAnimateLoadingView get the pulsing
        // loading view.
        if (shouldAnimateLoadingView()) {
            findAndAnimateLoadingView(view);
        }
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Activity activity = getActivity();
                    // Skips the back press when the fragment is detached or its activity is
                    // already finishing.
                    if (activity == null || activity.isFinishing() == true) {
                        // No op
                    } else {
                        activity.onBackPressed();
                    }
                }
            });
        }
        return view;
    }

    public boolean shouldAnimateLoadingView() {
        return false;
    }

    /**
     * The effective user type depends on both this screen's premium kiosk flag and the caller's
     * user type.
     */
    public final UserType getUserTypeForWebServiceCalls(UserType currentgUserType) {
        return WebServicesWrapper.getUserTypeForWebServiceCalls(isPremiumKiosk, currentgUserType);
    }

    /**
     * Looks up the UserDatabase through Koin on each call instead of caching it.
     */
    public final UserType getUserTypeForWebServiceCalls() {
        return getUserTypeForWebServiceCalls(KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getUserType());
    }

    public final boolean isCurrentScreenInPremiumDemoMode() {
        return isCurrentScreenInPremiumDemoMode(KoinJavaComponent.<UserDatabase> get(UserDatabase.class).getUserType());
    }

    /**
     * True only for a premium kiosk screen viewed by a non-premium user: with isPremiumKiosk true
     * and a non-premium user it returns true, and with isPremiumKiosk false it returns false for
     * any user.
     */
    public final boolean isCurrentScreenInPremiumDemoMode(UserType currentUserType) {
        return isPremiumKiosk && !currentUserType.isPremiumUser();
    }

    public boolean isPremiumKiosk() {
        return isPremiumKiosk;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing() == true) {
            // No op
        } else {
            // Rebuilds the options menu on each resume so it reflects the current state.
            activity.invalidateOptionsMenu();
        }
        // Cleared after super.onResume, while onPause sets it before super.onPause.
        isPaused = false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Counterpart of the aggregate's onRestoreInstanceState call in onCreateView.
        getAggregate().onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSynchronizeDisplayObjects() {
    }

    @Deprecated
    @Override
    public final void onRetrieveDisplayObjects() {
    }

    @Override
    public final void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
        // Start time for the duration logged after subclass retrieval.
        final long start = System.currentTimeMillis();
        // Runs the aggregate's exception check before any subclass retrieval starts.
        getAggregate().checkException();
        {
            com.talvovel.droid4me.log.Logger log = Smartable.log;

            if (log.isDebugEnabled()) {
                log.debug("currentFragment='" + getClass().getSimpleName()
                        + "' hasConnectivity =" + getAggregate().getApplication().getConnectivityListener().hasConnectivity()
                        + " && listenConnectivity=" + listenConnectivity());
            }
        }

        // If this throws BusinessObjectUnavailableException, the duration log below is skipped.
        onRetrieveBusinessObjectsCustom();
        {
            com.talvovel.droid4me.log.Logger log = Smartable.log;
            if (log.isDebugEnabled()) {
                final long duration = System.currentTimeMillis() - start;
                final String message = "onRetrieveBusiness from class " + getClass().getSimpleName() + " finished in " + duration + "ms";
                // Slow retrievals are raised to warning level: 5200 ms logs a warning, and 4999 ms
                // logs at debug. Both cases are logged only when debug logging is enabled.
                if (duration >= 5000) {
                    log.warn(message);
                } else {
                    log.debug(message);
                }
            }
        }
    }

    @Override
    public void onFulfillDisplayObjects() {
        isFragmentInitialized = true;
    }

    /**
     * Default does not consume the back press; subclasses return true to handle it themselves.
     */
    public boolean onBackPressed() {
        return false;
    }

    public abstract void onRetrieveBusinessObjectsCustom() throws LifeCycle.BusinessObjectUnavailableException;

    public abstract void onRetrieveBusinessObjectsDone();

    /**
     * Default listener for position 1, with a null intent filter and an empty receiver; subclasses
     * override it to listen for their own broadcasts.
     */
    public AppPublics.BroadcastListener getBroadcastListener() {
        return new AppPublics.BroadcastListener() {
            @Override
            public IntentFilter getIntentFilter() {
                return null;
            }

            @Override
            public void onReceive(Intent intent) {

            }
        };
    }

    @Override
    public void onPause() {
        isPaused = true;
        super.onPause();
    }

    public final void refreshBusinessObjectsAndDisplay(boolean forceReload, boolean asynchronous) {
        // Passes this fragment, whose run method calls onRetrieveBusinessObjectsDone, to the
        // inherited three-argument overload.
        refreshBusinessObjectsAndDisplay(forceReload, this, asynchronous);
    }

    /**
     * Default true; in this class it is read only for the debug log in onRetrieveBusinessObjects.
     */
    public boolean listenConnectivity() {
        return true;
    }

    @Override
    public final void run() {
        // Entry point posted in onBusinessObjectsRetrieved, so onRetrieveBusinessObjectsDone runs
        // on the UI thread.
        onRetrieveBusinessObjectsDone();
    }

    @Override
    public void onBusinessObjectsRetrieved() {
        super.onBusinessObjectsRetrieved();
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing() == true) {
            // No op
        } else {
            // Retrieval is declared asynchronous, so the completion hook is moved to the UI
            // thread; nothing is posted if the activity is gone or finishing.
            activity.runOnUiThread(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends each infinitely repeating animator so it stops with the destroyed view, then clears
        // the map so old views are not kept.
        for (View loadingView : loadingAnimatorMap.keySet()) {
            ObjectAnimator animatorForView = loadingAnimatorMap.get(loadingView);
            if (animatorForView != null) {
                animatorForView.end();
            }
        }
        loadingAnimatorMap.clear();
    }

    public final EpresseActivity getEpresseActivity() {
        // Null when detached; the cast throws if the host is not an EpresseActivity.
        return (EpresseActivity) getActivity();
    }

    public void findAndAnimateLoadingView(final View view) {
        // If the layout has no view with that id, findViewById returns null and animateView does
        // nothing.
        animateView(view.findViewById(getViewIdToAnimate()));
    }

    public final void animateView(View loadingView) {
        if (loadingView != null) {
            // Animates alpha from the view's current value to 0.5; with REVERSE and INFINITE
            // repeats it swings back and forth every 500 ms.
            PropertyValuesHolder alphaPropertyValue = PropertyValuesHolder.ofFloat(View.ALPHA, 0.5f);
            ObjectAnimator animator =
                    ObjectAnimator.ofPropertyValuesHolder(loadingView, alphaPropertyValue);
            animator.setDuration(500);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setRepeatMode(ObjectAnimator.REVERSE);
            // Starting this animator cancels other running ObjectAnimators on the same view and
            // property, so animating a view again does not stack pulses.
            animator.setAutoCancel(true);
            animator.start();
            // A second animation of the same view replaces its earlier map entry.
            loadingAnimatorMap.put(loadingView, animator);
        }
    }

    public int getViewIdToAnimate() {
        // Default loading view id; subclasses override it to pulse a different view.
        return R.id.loading;
    }

    public boolean surviveOnConfigurationChanged() {
        return false;
    }
}

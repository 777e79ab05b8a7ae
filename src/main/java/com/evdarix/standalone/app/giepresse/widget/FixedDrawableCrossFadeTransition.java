/*
 * Glide transition that swaps the new drawable in with an animated TransitionDrawable and always
 * reports that it set the drawable itself. There are two paths: an ImageView already showing
 * something gets a drawable from EpresseApplication.CacheInstructions sized to the view, and
 * anything else fades in from transparent.
 */
package com.evdarix.standalone.app.giepresse.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.bumptech.glide.request.transition.Transition;
import com.evdarix.standalone.app.giepresse.EpresseApplication;

public class FixedDrawableCrossFadeTransition implements Transition<Drawable> {
    public final int duration;
    public final boolean isCrossFadeEnabled;

    public FixedDrawableCrossFadeTransition(int duration, boolean isCrossFadeEnabled) {
        this.duration = duration;
        this.isCrossFadeEnabled = isCrossFadeEnabled;
    }

    @Override
    public boolean transition(Drawable current, ViewAdapter adapter) {
        final Drawable previous = adapter.getCurrentDrawable();
        if (previous != null && adapter.getView() instanceof ImageView) {
            final ImageView view = (ImageView) adapter.getView();
            // This path uses the platform short animation time and ignores duration and
            // isCrossFadeEnabled.
            final TransitionDrawable transitionDrawable = EpresseApplication.CacheInstructions.getTransitionDrawable(
                    view, current, previous, view.getWidth(), view.getHeight());
            transitionDrawable.startTransition(
                    view.getResources().getInteger(android.R.integer.config_shortAnimTime));
            adapter.setDrawable(transitionDrawable);
        } else {
            // When there is no previous image, or the view is not an ImageView, the drawable fades
            // from a transparent layer over the configured duration, which is 300 ms by default
            // from the factory builder.
            final TransitionDrawable transitionDrawable =
                    new TransitionDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT), current });
            transitionDrawable.setCrossFadeEnabled(isCrossFadeEnabled);
            transitionDrawable.startTransition(duration);
            adapter.setDrawable(transitionDrawable);
        }

        // True tells Glide that the view's drawable was already set here.
        return true;
    }
}

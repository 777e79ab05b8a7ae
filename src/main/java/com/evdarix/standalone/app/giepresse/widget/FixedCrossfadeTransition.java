/*
 * Glide transition options for drawables that go through FixedDrawableCrossFadeFactory.
 * withCrossFade builds a default factory of 300 ms with cross-fade off, and every crossFade
 * overload ends in transition(factory).
 */
package com.evdarix.standalone.app.giepresse.widget;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.TransitionOptions;

public class FixedCrossfadeTransition extends TransitionOptions<FixedCrossfadeTransition, Drawable> {
    public static FixedCrossfadeTransition withCrossFade() {
        return new FixedCrossfadeTransition().crossFade();
    }

    public FixedCrossfadeTransition crossFade() {
        return crossFade(new FixedDrawableCrossFadeFactory.Builder());
    }

    public FixedCrossfadeTransition crossFade(FixedDrawableCrossFadeFactory factory) {
        return transition(factory);
    }

    public FixedCrossfadeTransition crossFade(FixedDrawableCrossFadeFactory.Builder builder) {
        return crossFade(builder.build());
    }
}

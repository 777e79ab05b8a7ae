/*
 * Glide transition factory in which images from the memory cache appear with no animation, while
 * every other data source gets the same FixedDrawableCrossFadeTransition, created on first use and
 * then reused. Builder collects the duration, which is 300 ms unless given, and the cross-fade
 * flag, which is false unless set, before build.
 */
package com.evdarix.standalone.app.giepresse.widget;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.NoTransition;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.transition.TransitionFactory;

public class FixedDrawableCrossFadeFactory implements TransitionFactory<Drawable> {
    public final int duration;
    public final boolean isCrossFadeEnabled;
    public FixedDrawableCrossFadeTransition resourceTransition;

    public FixedDrawableCrossFadeFactory(int duration, boolean isCrossFadeEnabled) {
        this.duration = duration;
        this.isCrossFadeEnabled = isCrossFadeEnabled;
    }

    @Override
    public Transition<Drawable> build(DataSource dataSource, boolean isFirstResource) {
        // isFirstResource is not consulted; only the data source decides.
        return dataSource == DataSource.MEMORY_CACHE ? NoTransition.<Drawable>get() : getResourceTransition();
    }

    /**
     * Created lazily, so a factory that only ever serves memory-cache loads never allocates one.
     */
    public final Transition<Drawable> getResourceTransition() {
        if (resourceTransition == null) {
            resourceTransition = new FixedDrawableCrossFadeTransition(duration, isCrossFadeEnabled);
        }
        return resourceTransition;
    }

    public static class Builder {
        public final int durationMillis;
        /**
         * Public and mutable, so set it before build, because the factory copies the value.
         */
        public boolean isCrossFadeEnabled;

        public Builder() {
            this(300);
        }

        public Builder(int durationMillis) {
            this.durationMillis = durationMillis;
        }

        public FixedDrawableCrossFadeFactory build() {
            return new FixedDrawableCrossFadeFactory(durationMillis, isCrossFadeEnabled);
        }
    }
}

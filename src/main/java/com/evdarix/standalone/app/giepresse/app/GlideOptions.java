/*
 * Narrows the return type of RequestOptions builder methods to GlideOptions so chained calls keep
 * the subclass type. Each override only delegates to the superclass and casts its result, adding
 * no behavior of its own.
 */
package com.evdarix.standalone.app.giepresse.app;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideOptions
    extends RequestOptions implements Cloneable {

    /**
     * Same pattern as every method here: the superclass sets the option and the cast lets the next
     * chained call still see GlideOptions.
     */
    @Override public GlideOptions sizeMultiplier(float value) {
        return (GlideOptions) super.sizeMultiplier(value);
    }

    @Override public GlideOptions useAnimationPool(boolean flag) {
        return (GlideOptions) super.useAnimationPool(flag);
    }

    @Override public GlideOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    @Override public GlideOptions priority(Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    @Override public GlideOptions placeholder(int id) {
        return (GlideOptions) super.placeholder(id);
    }

    @Override public GlideOptions skipMemoryCache(boolean skip) {
        return (GlideOptions) super.skipMemoryCache(skip);
    }

    @Override public GlideOptions override(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    @Override public GlideOptions signature(Key key) {
        return (GlideOptions) super.signature(key);
    }

    /**
     * Returns a copy cast to GlideOptions, so later changes to the copy leave this instance
     * unchanged.
     */
    @Override public GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @Override public <Y> GlideOptions set(Option<Y> option, Y value) {
        return (GlideOptions) super.set(option, value);
    }

    @Override public GlideOptions decode(Class<?> clazz) {
        return (GlideOptions) super.decode(clazz);
    }

    @Override public GlideOptions format(DecodeFormat format) {
        return (GlideOptions) super.format(format);
    }

    @Override public GlideOptions downsample(DownsampleStrategy strategy) {
        return (GlideOptions) super.downsample(strategy);
    }

    @Override public GlideOptions optionalCenterCrop() {
        return (GlideOptions) super.optionalCenterCrop();
    }

    @Override public GlideOptions optionalFitCenter() {
        return (GlideOptions) super.optionalFitCenter();
    }

    @Override public GlideOptions optionalCenterInside() {
        return (GlideOptions) super.optionalCenterInside();
    }

    @Override public GlideOptions transform(Transformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    /**
     * Merges the options set on the argument into this instance and returns it for further
     * chaining.
     */
    @Override public GlideOptions apply(BaseRequestOptions<?> options) {
        return (GlideOptions) super.apply(options);
    }

    /**
     * After lock, further changes throw unless autoClone has been called, in which case each
     * change is made on a copy.
     */
    @Override public GlideOptions lock() {
        return (GlideOptions) super.lock();
    }

    /**
     * Makes later changes on a locked instance work on a copy instead of throwing, so shared
     * locked options can serve as a base.
     */
    @Override public GlideOptions autoClone() {
        return (GlideOptions) super.autoClone();
    }

}

/*
 * Builds a GridLayoutManager from a weakly held SplitViewActivity and a span count, reading the
 * activity out of the reference at call time.
 */
package com.elvavia.pdfreader;

import androidx.recyclerview.widget.GridLayoutManager;

import java.lang.ref.WeakReference;

public final class SplitViewActivityKt {

    public static final GridLayoutManager createGridLayoutManager(WeakReference<SplitViewActivity> reference, int spanCount) {
        return new GridLayoutManager(reference.get(), spanCount);
    }
}

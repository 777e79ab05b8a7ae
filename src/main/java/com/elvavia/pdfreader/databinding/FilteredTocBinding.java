/*
 * Binds filtered_toc, a layout whose only bound view is its ConstraintLayout root. bind does no id
 * lookups. It checks the root for null and stores the same object as both rootLayout and
 * rootContainer.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvavia.pdfreader.R;

public final class FilteredTocBinding { @NonNull public final ConstraintLayout rootLayout;

/**
 * The root of this layout.
 */ @NonNull
public ConstraintLayout getRootLayout() {
    return this.rootLayout; }

@NonNull
public final ConstraintLayout rootContainer;

public FilteredTocBinding(@NonNull ConstraintLayout rootView,
                           @NonNull ConstraintLayout rootContainer) {
    this.rootLayout = rootView;
    this.rootContainer = rootContainer;
}

@NonNull
public View getRoot() {
    return getRootLayout();
}

@NonNull
public static FilteredTocBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static FilteredTocBinding inflate(@NonNull LayoutInflater inflater,
                                         @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout's own root is returned; attachToParent true adds it by
    // hand and requires a non-null parent.
    View root = inflater.inflate(R.layout.filtered_toc, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static FilteredTocBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is backed by a run-time check; a null root throws
    // NullPointerException with the message "rootView".
    if (rootView == null) {
        throw new NullPointerException("rootView");
    }

    // Throws ClassCastException when the root is not a ConstraintLayout.
    ConstraintLayout rootContainer = (ConstraintLayout) rootView;

    return new FilteredTocBinding((ConstraintLayout) rootView, rootContainer);
}
}

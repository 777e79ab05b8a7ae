/*
 * Binds fragment_pdf, whose only bound view is its FrameLayout root, so there is no id lookup.
 * bind checks the root for null and stores it twice, as rootLayout and rootContainer.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvavia.pdfreader.R;

public final class FragmentPdfBinding { @NonNull public final FrameLayout rootLayout; @NonNull public final FrameLayout rootContainer;

/**
 * The root of this layout.
 */ @NonNull
public FrameLayout getRootLayout() {
    return this.rootLayout; }

public FragmentPdfBinding(@NonNull FrameLayout rootView,
                           @NonNull FrameLayout rootContainer) {
    this.rootLayout = rootView;
    this.rootContainer = rootContainer;
}

@NonNull
public View getRoot() {
    return getRootLayout();
}

@NonNull
public static FragmentPdfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static FragmentPdfBinding inflate(@NonNull LayoutInflater inflater,
                                         @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout's own root is returned; attachToParent true adds it by
    // hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_pdf, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static FragmentPdfBinding bind(@NonNull View rootView) {
    // A null root is rejected at run time with a NullPointerException whose message is "rootView",
    // whatever the annotation says.
    if (rootView == null) {
        throw new NullPointerException("rootView");
    }

    // Both arguments are the same cast root; a root of another type throws ClassCastException.
    return new FragmentPdfBinding((FrameLayout) rootView, (FrameLayout)rootView);
}
}

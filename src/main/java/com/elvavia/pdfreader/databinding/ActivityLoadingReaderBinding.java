/*
 * Binds the activity_loading_reader layout, a ConstraintLayout root holding two ImageViews,
 * circle1 and circle2. bind finds both images by id and then uses the root itself as
 * rootContainer, so rootLayout and rootContainer are the same object. A missing image ends binding
 * with a NullPointerException that names its id.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvavia.pdfreader.R;

public final class ActivityLoadingReaderBinding { @NonNull public final ConstraintLayout rootLayout;

/**
 * The root of this layout.
 */ @NonNull
public ConstraintLayout getRootLayout() {
    return this.rootLayout; }

public final ImageView circle1;
@NonNull
public final ImageView circle2;
@NonNull
public final ConstraintLayout rootContainer;

public ActivityLoadingReaderBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView circle1,
                                     @NonNull ImageView circle2,
                                     @NonNull ConstraintLayout rootContainer) {
    this.rootLayout = rootView;
    this.circle1 = circle1;
    this.circle2 = circle2;
    this.rootContainer = rootContainer;
}

@NonNull
public View getRoot() {
    return getRootLayout();
}

@NonNull
public static ActivityLoadingReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static ActivityLoadingReaderBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned root is the layout's own; a true attachToParent adds
    // it by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_loading_reader, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static ActivityLoadingReaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    // Lookups run circle1 then circle2. The first one that is null decides the id in the error,
    // and no holder is built.
    missingId: {
        id = R.id.circle1;
        ImageView circle1 = rootView.findViewById(id);
        if (circle1 == null) {
            break missingId;
        }

        id = R.id.circle2;
        ImageView circle2 = rootView.findViewById(id);
        if (circle2 == null) {
            break missingId;
        }

        // rootContainer is the root cast rather than a lookup, so it can never be missing; a root
        // of another type throws ClassCastException here.
        ConstraintLayout rootContainer = (ConstraintLayout) rootView;

        return new ActivityLoadingReaderBinding((ConstraintLayout) rootView, circle1, circle2,
                rootContainer);
    }
    // Reached only through a break, with id holding the missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

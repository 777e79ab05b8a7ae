/*
 * Binds the activity_reader layout, whose ConstraintLayout root holds a top bar, top and bottom
 * containers, a content container and a swipe container. bind looks up five children by id in a
 * fixed order, treats the root itself as rootContainer, and builds the holder only once all five
 * are found. The first missing child stops the search and is named in a NullPointerException.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.elvavia.pdfreader.R;

public final class ActivityReaderBinding { @NonNull public final ConstraintLayout rootLayout;

/**
 * The root of this layout.
 */ @NonNull
public ConstraintLayout getRootLayout() {
    return this.rootLayout; }

public final ConstraintLayout bottomContainer;
@NonNull
public final RelativeLayout container;
@NonNull
public final ConstraintLayout rootContainer;
@NonNull
public final RelativeLayout swipeContainer;
@NonNull
public final CoordinatorLayout topBar;
@NonNull
public final ConstraintLayout topContainer;

public ActivityReaderBinding(@NonNull ConstraintLayout rootView,
                              @NonNull ConstraintLayout bottomContainer,
                              @NonNull RelativeLayout container,
                              @NonNull ConstraintLayout rootContainer,
                              @NonNull RelativeLayout swipeContainer,
                              @NonNull CoordinatorLayout topBar,
                              @NonNull ConstraintLayout topContainer) {
    this.rootLayout = rootView;
    this.bottomContainer = bottomContainer;
    this.container = container;
    this.rootContainer = rootContainer;
    this.swipeContainer = swipeContainer;
    this.topBar = topBar;
    this.topContainer = topContainer;
}

@NonNull
public View getRoot() {
    return getRootLayout();
}

@NonNull
public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the layout's root, not the parent; with
    // attachToParent true the root is added by hand and parent must be non-null.
    View root = inflater.inflate(R.layout.activity_reader, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static ActivityReaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    // id is reassigned before every lookup, so at any break it holds the id being searched. For
    // example, with bottom_container present but container missing, the error names container, and
    // swipe_container, topBar and top_container are never searched.
    missingId: {
        id = R.id.bottom_container;
        ConstraintLayout bottomContainer = rootView.findViewById(id);
        if (bottomContainer == null) {
            break missingId;
        }

        id = R.id.container;
        RelativeLayout container = rootView.findViewById(id);
        if (container == null) {
            break missingId;
        }

        // Taken from the root instead of a search, so no id is set and it cannot be missing;
        // rootLayout and rootContainer end up the same object.
        ConstraintLayout rootContainer = (ConstraintLayout) rootView;

        id = R.id.swipe_container;
        RelativeLayout swipeContainer = rootView.findViewById(id);
        if (swipeContainer == null) {
            break missingId;
        }

        // findViewById's result is cast to the declared type on assignment, so a view with this id
        // that is not a CoordinatorLayout throws ClassCastException here.
        id = R.id.topBar;
        CoordinatorLayout topBar = rootView.findViewById(id);
        if (topBar == null) {
            break missingId;
        }

        id = R.id.top_container;
        ConstraintLayout topContainer = rootView.findViewById(id);
        if (topContainer == null) {
            break missingId;
        }

        return new ActivityReaderBinding((ConstraintLayout) rootView, bottomContainer, container,
                rootContainer, swipeContainer, topBar, topContainer);
    }
    // Reached only through a break, so id names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

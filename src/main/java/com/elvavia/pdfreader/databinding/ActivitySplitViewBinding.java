/*
 * Binds activity_split_view: a ConstraintLayout root with a RecyclerView, a top bar, a top
 * container and an included navigation block. bind finds each child by id. From the
 * segmentControlContainer view it builds a nested SplitviewNavigationBinding, so the
 * segmentControl field is a binding, not a view. Any missing child ends binding with a
 * NullPointerException naming its id.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elvavia.pdfreader.R;

public final class ActivitySplitViewBinding { @NonNull public final ConstraintLayout rootLayout;

/**
 * The root of this layout.
 */ @NonNull
public ConstraintLayout getRootLayout() {
    return this.rootLayout; }

public final RecyclerView recyclerView;
@NonNull
public final ConstraintLayout rootContainer;
@NonNull
public final SplitviewNavigationBinding segmentControl;
@NonNull
public final CoordinatorLayout topBar;
@NonNull
public final ConstraintLayout topContainer;

public ActivitySplitViewBinding(@NonNull ConstraintLayout rootView,
                                 @NonNull RecyclerView recyclerView,
                                 @NonNull ConstraintLayout rootContainer,
                                 @NonNull SplitviewNavigationBinding segmentControl,
                                 @NonNull CoordinatorLayout topBar,
                                 @NonNull ConstraintLayout topContainer) {
    this.rootLayout = rootView;
    this.recyclerView = recyclerView;
    this.rootContainer = rootContainer;
    this.segmentControl = segmentControl;
    this.topBar = topBar;
    this.topContainer = topContainer;
}

@NonNull
public View getRoot() {
    return getRootLayout();
}

@NonNull
public static ActivitySplitViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static ActivitySplitViewBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout's own root comes back; attachToParent true adds it by
    // hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_split_view, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static ActivitySplitViewBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    // Lookups run recyclerView, segmentControlContainer, topBar, then top_container; the first
    // null one is named in the error and no holder is built.
    missingId: {
        id = R.id.recyclerView;
        RecyclerView recyclerView = rootView.findViewById(id);
        if (recyclerView == null) {
            break missingId;
        }

        ConstraintLayout rootContainer = (ConstraintLayout) rootView;

        // The id searched is segmentControlContainer while the field is segmentControl, so an
        // error for this view names the container id.
        id = R.id.segmentControlContainer;
        View segmentControl = rootView.findViewById(id);
        if (segmentControl == null) {
            break missingId;
        }
        // The nested bind runs before topBar and top_container are searched. Any exception it
        // throws propagates unchanged and bypasses the missing-id message below.
        SplitviewNavigationBinding binding_segmentControl = SplitviewNavigationBinding.bind(segmentControl);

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

        return new ActivitySplitViewBinding((ConstraintLayout) rootView, recyclerView, rootContainer,
                binding_segmentControl, topBar, topContainer);
    }
    // Reached only through a break, with id still holding the missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

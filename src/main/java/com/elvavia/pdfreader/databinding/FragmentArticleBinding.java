/*
 * Binds fragment_article, a FrameLayout root holding a PagerRecyclerView. bind casts the root
 * first, then finds the recycler by id. It fails with a NullPointerException that names the id
 * when the recycler is absent.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvavia.pdfreader.R;
import com.elvavia.pdfreader.articlefragment.PagerRecyclerView;

/**
 * rootLayout and rootContainer both receive the root view passed to bind.
 */
public final class FragmentArticleBinding { @NonNull public final FrameLayout rootLayout; @NonNull public final FrameLayout rootContainer;

/**
 * The root of this layout.
 */ @NonNull
public FrameLayout getRootLayout() {
    return this.rootLayout; }

public final PagerRecyclerView recyclerView;

public FragmentArticleBinding(@NonNull FrameLayout rootView,
                               @NonNull FrameLayout rootContainer,
                               @NonNull PagerRecyclerView recyclerView) {
    this.rootLayout = rootView;
    this.rootContainer = rootContainer;
    this.recyclerView = recyclerView;
}

@NonNull
public View getRoot() {
    return getRootLayout();
}

@NonNull
public static FragmentArticleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static FragmentArticleBinding inflate(@NonNull LayoutInflater inflater,
                                             @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout's root comes back; with attachToParent true it is added
    // by hand and parent must be non-null.
    View root = inflater.inflate(R.layout.fragment_article, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

/**
 * The root cast runs before the labeled block, so a root of the wrong type throws
 * ClassCastException before any id is searched.
 */
@NonNull
public static FragmentArticleBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    FrameLayout rootContainer = (FrameLayout) rootView;

    int id;
    missingId: {
        id = R.id.recyclerView;
        // The found view is cast to PagerRecyclerView on assignment; a view with this id of
        // another type throws ClassCastException.
        PagerRecyclerView recyclerView = rootView.findViewById(id);
        if (recyclerView == null) {
            break missingId;
        }

        return new FragmentArticleBinding((FrameLayout) rootView, rootContainer, recyclerView);
    }
    // Reached only through a break, when the recyclerView id is not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

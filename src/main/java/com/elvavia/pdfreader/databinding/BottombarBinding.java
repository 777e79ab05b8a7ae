/*
 * Binds bottombar, a ConstraintLayout bar holding four AppCompatButtons for accessibility,
 * bookmark, search and sharing, a badge image, a bookmark button container and a Guideline named
 * guideBadge. bind looks up seven children by id in a fixed order and builds the holder only when
 * all are present; the root doubles as rootContainer. The first missing child ends binding with a
 * NullPointerException naming its resource.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.elvavia.pdfreader.R;

public final class BottombarBinding { @NonNull public final ConstraintLayout rootLayout;

/**
 * The root of this layout.
 */ @NonNull
public ConstraintLayout getRootLayout() {
    return this.rootLayout; }

@NonNull
public final ImageView badge;
@NonNull
public final ConstraintLayout rootContainer;
@NonNull
public final AppCompatButton btnAccessibility;
@NonNull
public final AppCompatButton btnBookmark;
@NonNull
public final AppCompatButton btnSearch;
@NonNull
public final AppCompatButton btnShared;
@NonNull
public final ConstraintLayout containerBtnBookmark;
@NonNull
public final Guideline guideBadge;

public BottombarBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView badge,
                         @NonNull ConstraintLayout rootContainer,
                         @NonNull AppCompatButton btnAccessibility,
                         @NonNull AppCompatButton btnBookmark, @NonNull AppCompatButton btnSearch,
                         @NonNull AppCompatButton btnShared,
                         @NonNull ConstraintLayout containerBtnBookmark,
                         @NonNull Guideline guideBadge) {
    this.rootLayout = rootView;
    this.badge = badge;
    this.rootContainer = rootContainer;
    this.btnAccessibility = btnAccessibility;
    this.btnBookmark = btnBookmark;
    this.btnSearch = btnSearch;
    this.btnShared = btnShared;
    this.containerBtnBookmark = containerBtnBookmark;
    this.guideBadge = guideBadge;
}

@NonNull
public View getRoot() {
    return getRootLayout();
}

@NonNull
public static BottombarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static BottombarBinding inflate(@NonNull LayoutInflater inflater,
                                       @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call yields the layout's own root; attachToParent true adds it
    // by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.bottombar, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static BottombarBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    // The order is badge, btn_accessibility, btn_bookmark, btn_search, btn_shared,
    // container_btn_bookmark, guideBadge. For example, if btn_search is absent, id holds
    // R.id.btn_search at the break, the message names btn_search, and btn_shared and the views
    // after it are never searched.
    missingId: {
        id = R.id.badge;
        ImageView badge = rootView.findViewById(id);
        if (badge == null) {
            break missingId;
        }

        // The root is cast rather than searched, so no id is set and this step cannot fail on a
        // missing view, only with ClassCastException for a wrong root type.
        ConstraintLayout rootContainer = (ConstraintLayout) rootView;

        id = R.id.btn_accessibility;
        AppCompatButton btnAccessibility = rootView.findViewById(id);
        if (btnAccessibility == null) {
            break missingId;
        }

        id = R.id.btn_bookmark;
        AppCompatButton btnBookmark = rootView.findViewById(id);
        if (btnBookmark == null) {
            break missingId;
        }

        id = R.id.btn_search;
        AppCompatButton btnSearch = rootView.findViewById(id);
        if (btnSearch == null) {
            break missingId;
        }

        id = R.id.btn_shared;
        AppCompatButton btnShared = rootView.findViewById(id);
        if (btnShared == null) {
            break missingId;
        }

        // A separate view from btn_bookmark; both must be present for binding to succeed.
        id = R.id.container_btn_bookmark;
        ConstraintLayout containerBtnBookmark = rootView.findViewById(id);
        if (containerBtnBookmark == null) {
            break missingId;
        }

        // A Guideline is a View inside the ConstraintLayout, so findViewById finds it like any
        // other child; without it, binding fails.
        id = R.id.guideBadge;
        Guideline guideBadge = rootView.findViewById(id);
        if (guideBadge == null) {
            break missingId;
        }

        // The four AppCompatButton arguments share one type, so swapping two of them would still
        // compile but bind the wrong buttons; keep the order matching the constructor.
        return new BottombarBinding((ConstraintLayout) rootView, badge, rootContainer, btnAccessibility,
                btnBookmark, btnSearch, btnShared, containerBtnBookmark, guideBadge);
    }
    // Reached only through a break, with id naming the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

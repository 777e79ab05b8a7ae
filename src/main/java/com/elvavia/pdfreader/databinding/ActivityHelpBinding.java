/*
 * Holds references to the activity_help layout: the root, containers, a coordinator and a WebView.
 * bind looks up four children by ID and reuses the root as mainLayout; inflate creates the layout
 * and binds it, attaching to a parent only on request.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.elvavia.documentdownloader.R;

public final class ActivityHelpBinding {
    @NonNull
    public final ConstraintLayout containerHelp;

    @NonNull
    public final CoordinatorLayout coordinator;

    /**
     * Not looked up by ID: bind passes the root view here, so mainLayout and rootView are the same
     * object.
     */
    @NonNull
    public final ConstraintLayout mainLayout;

    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout topContainer;

    @NonNull
    public final WebView webview;

    public ActivityHelpBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout containerHelp, @NonNull CoordinatorLayout coordinator,
            @NonNull ConstraintLayout mainLayout, @NonNull ConstraintLayout topContainer,
            @NonNull WebView webview) {
        this.rootView = rootView;
        this.containerHelp = containerHelp;
        this.coordinator = coordinator;
        this.mainLayout = mainLayout;
        this.topContainer = topContainer;
        this.webview = webview;
    }

    @NonNull
    public static ActivityHelpBinding bind(@NonNull View rootView) {
        // Four lookups in order container_help, coordinator, top_container, webview; id holds the
        // last one tried, so the thrown message names the first absent child.
        int id = R.id.container_help;
        ConstraintLayout containerHelp = rootView.findViewById(id);
        if (containerHelp != null) {
            id = R.id.coordinator;
            CoordinatorLayout coordinator = rootView.findViewById(id);
            if (coordinator != null) {
                id = R.id.top_container;
                ConstraintLayout topContainer = rootView.findViewById(id);
                if (topContainer != null) {
                    id = R.id.webview;
                    WebView webview = rootView.findViewById(id);
                    if (webview != null) {
                        // rootView is cast twice, once as root and once as mainLayout; a root that
                        // is not a ConstraintLayout throws ClassCastException here.
                        return new ActivityHelpBinding((ConstraintLayout) rootView, containerHelp, coordinator, (ConstraintLayout) rootView, topContainer, webview);
                    }
                }
            }
        }
        throw new NullPointerException(
                "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated detached and added to parent only when attachToParent is true; parent must then
        // be non-null.
        View root = inflater.inflate(R.layout.activity_help, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater) {
        // Single-argument form: no parent, so the root stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }
}

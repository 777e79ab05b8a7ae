/*
 * Binds item_rxe, a RelativeLayout root holding an ObserverWebView. bind casts the root, finds the
 * web view by its webview id and builds the holder. It fails with a NullPointerException naming
 * the id when the web view is absent.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvavia.pdfreader.R;
import com.elvavia.pdfreader.articlefragment.ObserverWebView;

public final class ItemRxeBinding { @NonNull public final RelativeLayout rootLayout; @NonNull public final RelativeLayout rootContainer;

/**
 * The root of this layout.
 */ @NonNull
public RelativeLayout getRootLayout() {
    return this.rootLayout; }

public ItemRxeBinding(@NonNull RelativeLayout rootView,
                       @NonNull RelativeLayout rootContainer,
                       @NonNull ObserverWebView webView) {
    this.rootLayout = rootView;
    this.rootContainer = rootContainer;
    this.webView = webView;
}

/**
 * Declared after the constructor, yet still assigned there: a final field may be set by any
 * constructor wherever it appears in the class body.
 */
@NonNull
public final ObserverWebView webView;

@NonNull
public View getRoot() {
    return getRootLayout();
}

@NonNull
public static ItemRxeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static ItemRxeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                     boolean attachToParent) {
    // attachToRoot is false so the layout's own root is returned; attachToParent true adds it by
    // hand and requires a non-null parent.
    View root = inflater.inflate(R.layout.item_rxe, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static ItemRxeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    RelativeLayout rootContainer = (RelativeLayout) rootView;

    int id;
    missingId: {
        // The resource id is webview, all lower case, while the field is webView; an error message
        // shows the resource name.
        id = R.id.webview;
        ObserverWebView webView = rootView.findViewById(id);
        if (webView == null) {
            break missingId;
        }

        return new ItemRxeBinding((RelativeLayout) rootView, rootContainer, webView);
    }
    // Reached only through a break, when the web view is not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

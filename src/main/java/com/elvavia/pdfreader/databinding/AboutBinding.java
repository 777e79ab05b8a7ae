/*
 * Holds typed references to the about layout's button, image and version text, found once by ID so
 * callers skip repeated lookups. inflate creates the layout and passes it to bind, which checks
 * every required child and either builds the holder or throws naming the missing ID.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvavia.documentdownloader.R;

public final class AboutBinding {
    @NonNull
    public final Button closePopupButton;

    @NonNull
    public final ImageView imageView;

    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final TextView version;

    public AboutBinding(@NonNull LinearLayout rootView, @NonNull Button closePopupButton,
            @NonNull ImageView imageView, @NonNull TextView version) {
        this.rootView = rootView;
        this.closePopupButton = closePopupButton;
        this.imageView = imageView;
        this.version = version;
    }

    @NonNull
    public static AboutBinding bind(@NonNull View rootView) {
        // Lookups run in a fixed order and id keeps the last one tried, so the exception names the
        // first child not found; the root itself must be a LinearLayout for the cast below.
        int id = R.id.btn_close_popup;
        Button closePopupButton = rootView.findViewById(id);
        if (closePopupButton != null) {
            id = R.id.imageView;
            ImageView imageView = rootView.findViewById(id);
            if (imageView != null) {
                id = R.id.version;
                TextView version = rootView.findViewById(id);
                if (version != null) {
                    return new AboutBinding((LinearLayout) rootView, closePopupButton, imageView,
                            version);
                }
            }
        }
        throw new NullPointerException(
                "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static AboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates without attaching so that bind runs on the new root alone; when attachToParent
        // is true, parent must be non-null or addView throws.
        View root = inflater.inflate(R.layout.about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AboutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}

/*
 * Holds references to the accessibility_xml_size layout's image and its Stepper view, found by the
 * img_font_size and stepper IDs. bind validates both children and is also reached from
 * AccessibilityModeXmlBinding.bind for its included section; inflate creates the layout
 * standalone.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvavia.documentdownloader.R;
import com.elvavia.pdfreader.Stepper;

public final class AccessibilityXmlSizeBinding {
    @NonNull
    public final ImageView fontSizeImg;

    /**
     * The field name differs from its ID: bind fills it from R.id.stepper.
     */
    @NonNull
    public final Stepper fontSizeStepper;

    @NonNull
    public final ConstraintLayout rootView;

    public AccessibilityXmlSizeBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView fontSizeImg, @NonNull Stepper fontSizeStepper) {
        this.rootView = rootView;
        this.fontSizeImg = fontSizeImg;
        this.fontSizeStepper = fontSizeStepper;
    }

    @NonNull
    public static AccessibilityXmlSizeBinding bind(@NonNull View rootView) {
        // The image is checked before the stepper, so with both missing the message names
        // img_font_size; a non-ConstraintLayout root fails the cast with ClassCastException
        // instead.
        int id = R.id.img_font_size;
        ImageView fontSizeImg = rootView.findViewById(id);
        if (fontSizeImg != null) {
            id = R.id.stepper;
            Stepper fontSizeStepper = rootView.findViewById(id);
            if (fontSizeStepper != null) {
                return new AccessibilityXmlSizeBinding((ConstraintLayout) rootView, fontSizeImg,
                        fontSizeStepper);
            }
        }
        throw new NullPointerException(
                "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static AccessibilityXmlSizeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Detached inflation, optional manual attach (needs a non-null parent), then bind.
        View root = inflater.inflate(R.layout.accessibility_xml_size, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AccessibilityXmlSizeBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience form passing no parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }
}

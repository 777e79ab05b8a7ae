/*
 * Holds references to the accessibility_xml_font layout's image and switch. bind finds both by ID
 * and throws naming the first missing one; AccessibilityModeXmlBinding calls bind on its included
 * section, and inflate can create the layout standalone.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvavia.documentdownloader.R;

public final class AccessibilityXmlFontBinding {
    @NonNull
    public final ImageView imgDys;

    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final SwitchCompat switchDys;

    public AccessibilityXmlFontBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView imgDys, @NonNull SwitchCompat switchDys) {
        this.rootView = rootView;
        this.imgDys = imgDys;
        this.switchDys = switchDys;
    }

    @NonNull
    public static AccessibilityXmlFontBinding bind(@NonNull View rootView) {
        // img_dys is checked first, so when both are absent the message names it; the root must be
        // a ConstraintLayout for the cast.
        int id = R.id.img_dys;
        ImageView imgDys = rootView.findViewById(id);
        if (imgDys != null) {
            id = R.id.switch_dys;
            SwitchCompat switchDys = rootView.findViewById(id);
            if (switchDys != null) {
                return new AccessibilityXmlFontBinding((ConstraintLayout) rootView, imgDys,
                        switchDys);
            }
        }
        throw new NullPointerException(
                "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static AccessibilityXmlFontBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is inflated detached and added to parent only when attachToParent is true, in
        // which case parent must be non-null.
        View root = inflater.inflate(R.layout.accessibility_xml_font, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AccessibilityXmlFontBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent: the layout's root params are not resolved against a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }
}

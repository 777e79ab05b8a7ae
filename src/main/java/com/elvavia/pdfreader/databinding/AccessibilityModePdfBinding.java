/*
 * Holds typed references to the accessibility_mode_pdf layout's brightness seek bar and its two
 * icons, a separator, a guideline, and the theme section with its header and default and night
 * picker items. inflate builds the layout and hands its root to bind, which resolves all ten
 * children by ID before constructing the holder. The constructor only stores references, so a
 * hand-built instance skips every check bind performs.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.elvavia.documentdownloader.R;
import com.pspdfkit.ui.LocalizedTextView;
import com.pspdfkit.ui.settings.SettingsModePickerItem;

public final class AccessibilityModePdfBinding {
    @NonNull
    public final SeekBar brightnessBar;

    @NonNull
    public final ConstraintLayout brightnessContainer;

    @NonNull
    public final Guideline guide3;

    @NonNull
    public final ImageView lightMax;

    @NonNull
    public final ImageView lightMin;

    @NonNull
    public final LinearLayoutCompat separator;

    /**
     * The inflated root itself, not found by ID; bind casts it to ConstraintLayout.
     */
    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout themeContainer;

    /**
     * The theme picker items and header are PSPDFKit UI widgets, looked up by the pspdf__ prefixed
     * IDs.
     */
    @NonNull
    public final SettingsModePickerItem themeDefaultButton;

    @NonNull
    public final LocalizedTextView themeHeader;

    @NonNull
    public final SettingsModePickerItem themeNightButton;

    /**
     * Parameter order differs from field order: separator comes right after the root, matching the
     * order in which bind looks children up.
     */
    public AccessibilityModePdfBinding(@NonNull ConstraintLayout rootView,
            @NonNull LinearLayoutCompat separator, @NonNull SeekBar brightnessBar,
            @NonNull ConstraintLayout brightnessContainer, @NonNull Guideline guide3,
            @NonNull ImageView lightMax, @NonNull ImageView lightMin,
            @NonNull ConstraintLayout themeContainer,
            @NonNull SettingsModePickerItem themeDefaultButton,
            @NonNull LocalizedTextView themeHeader,
            @NonNull SettingsModePickerItem themeNightButton) {
        this.rootView = rootView;
        this.separator = separator;
        this.brightnessBar = brightnessBar;
        this.brightnessContainer = brightnessContainer;
        this.guide3 = guide3;
        this.lightMax = lightMax;
        this.lightMin = lightMin;
        this.themeContainer = themeContainer;
        this.themeDefaultButton = themeDefaultButton;
        this.themeHeader = themeHeader;
        this.themeNightButton = themeNightButton;
    }

    @NonNull
    public static AccessibilityModePdfBinding bind(@NonNull View rootView) {
        // Each nested check overwrites id before its lookup; if guide3 is absent, the chain stops
        // after four lookups with id holding R.id.guide3, and the exception message reports that
        // resource's name.
        int id = R.id.accessibility_pdf_separator;
        LinearLayoutCompat separator = rootView.findViewById(id);
        if (separator != null) {
            id = R.id.brightnessBar;
            SeekBar brightnessBar = rootView.findViewById(id);
            if (brightnessBar != null) {
                id = R.id.brightnessContainer;
                ConstraintLayout brightnessContainer = rootView.findViewById(id);
                if (brightnessContainer != null) {
                    id = R.id.guide3;
                    Guideline guide3 = rootView.findViewById(id);
                    if (guide3 != null) {
                        id = R.id.lightMax;
                        ImageView lightMax = rootView.findViewById(id);
                        if (lightMax != null) {
                            id = R.id.lightMin;
                            ImageView lightMin = rootView.findViewById(id);
                            if (lightMin != null) {
                                id = R.id.pspdf__theme_container;
                                ConstraintLayout themeContainer = rootView.findViewById(id);
                                if (themeContainer != null) {
                                    id = R.id.pspdf__theme_default_button;
                                    SettingsModePickerItem themeDefaultButton = rootView.findViewById(id);
                                    if (themeDefaultButton != null) {
                                        id = R.id.pspdf__theme_header;
                                        LocalizedTextView themeHeader = rootView.findViewById(id);
                                        if (themeHeader != null) {
                                            id = R.id.pspdf__theme_night_button;
                                            SettingsModePickerItem themeNightButton = rootView.findViewById(id);
                                            if (themeNightButton != null) {
                                                // Reached only when all ten lookups returned
                                                // non-null; a root that is not a ConstraintLayout
                                                // throws ClassCastException here instead of the
                                                // missing-view error.
                                                return new AccessibilityModePdfBinding((ConstraintLayout) rootView, separator, brightnessBar, brightnessContainer, guide3, lightMax, lightMin, themeContainer, themeDefaultButton, themeHeader, themeNightButton);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into its package:type/name form for the message.
        throw new NullPointerException(
                "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static AccessibilityModePdfBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false so the root still gets layout params from parent, but
        // it is added only below, then bind verifies the children; a null parent with
        // attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.accessibility_mode_pdf, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AccessibilityModePdfBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root gets no layout params from a container and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }
}

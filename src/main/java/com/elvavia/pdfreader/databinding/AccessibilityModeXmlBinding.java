/*
 * Holds references to the accessibility_mode_xml layout: two guidelines, two separators, the tts
 * button, the xmlAccessibilityTTSContainer layout and two included sections that get their own
 * binding objects. bind looks up the plain views directly and passes each included section's root
 * view to that section's own bind, so one call validates the whole tree. inflate creates the
 * layout, optionally attaches it, then binds.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.elvavia.documentdownloader.R;

public final class AccessibilityModeXmlBinding {
    @NonNull
    public final Guideline guide1;

    @NonNull
    public final Guideline guide2;

    @NonNull
    public final RelativeLayout separator1;

    @NonNull
    public final RelativeLayout separator2;

    @NonNull
    public final ConstraintLayout rootView;

    @NonNull
    public final AppCompatButton tts;

    /**
     * Nested holders built by AccessibilityXmlFontBinding.bind and
     * AccessibilityXmlSizeBinding.bind from the included views, not plain view references.
     */
    @NonNull
    public final AccessibilityXmlFontBinding xmlAccessibilityDysContainer;

    @NonNull
    public final AccessibilityXmlSizeBinding xmlAccessibilitySizeContainer;

    @NonNull
    public final ConstraintLayout xmlAccessibilityTTSContainer;

    public AccessibilityModeXmlBinding(@NonNull ConstraintLayout rootView,
            @NonNull Guideline guide1, @NonNull Guideline guide2,
            @NonNull RelativeLayout separator1, @NonNull RelativeLayout separator2,
            @NonNull AppCompatButton tts,
            @NonNull AccessibilityXmlFontBinding xmlAccessibilityDysContainer,
            @NonNull AccessibilityXmlSizeBinding xmlAccessibilitySizeContainer,
            @NonNull ConstraintLayout xmlAccessibilityTTSContainer) {
        this.rootView = rootView;
        this.guide1 = guide1;
        this.guide2 = guide2;
        this.separator1 = separator1;
        this.separator2 = separator2;
        this.tts = tts;
        this.xmlAccessibilityDysContainer = xmlAccessibilityDysContainer;
        this.xmlAccessibilitySizeContainer = xmlAccessibilitySizeContainer;
        this.xmlAccessibilityTTSContainer = xmlAccessibilityTTSContainer;
    }

    @NonNull
    public static AccessibilityModeXmlBinding bind(@NonNull View rootView) {
        // Lookup order fixes which ID a failure reports: with guide1 present but guide2 absent, id
        // is R.id.guide2 when the chain of checks stops.
        int id = R.id.guide1;
        Guideline guide1 = rootView.findViewById(id);
        if (guide1 != null) {
            id = R.id.guide2;
            Guideline guide2 = rootView.findViewById(id);
            if (guide2 != null) {
                id = R.id.separator1;
                RelativeLayout separator1 = rootView.findViewById(id);
                if (separator1 != null) {
                    id = R.id.separator2;
                    RelativeLayout separator2 = rootView.findViewById(id);
                    if (separator2 != null) {
                        id = R.id.tts;
                        AppCompatButton tts = rootView.findViewById(id);
                        if (tts != null) {
                            id = R.id.xmlAccessibilityDysContainer;
                            // Included layouts are fetched as plain View and handed to the nested
                            // bind right away; if a child inside is missing, that nested bind
                            // throws with its own child's ID, before this method checks
                            // xmlAccessibilitySizeContainer.
                            View view = rootView.findViewById(id);
                            if (view != null) {
                                AccessibilityXmlFontBinding bindingXmlAccessibilityDysContainer = AccessibilityXmlFontBinding.bind(view);
                                id = R.id.xmlAccessibilitySizeContainer;
                                View view1 = rootView.findViewById(id);
                                if (view1 != null) {
                                    // The size section's nested bind needs img_font_size and
                                    // stepper inside it, and casts its root to ConstraintLayout.
                                    AccessibilityXmlSizeBinding bindingXmlAccessibilitySizeContainer = AccessibilityXmlSizeBinding.bind(view1);
                                    id = R.id.xmlAccessibilityTTSContainer;
                                    ConstraintLayout xmlAccessibilityTTSContainer = rootView.findViewById(id);
                                    if (xmlAccessibilityTTSContainer != null) {
                                        // The root must be a ConstraintLayout; the container is
                                        // the last lookup, so both nested bindings have already
                                        // succeeded here.
                                        return new AccessibilityModeXmlBinding((ConstraintLayout) rootView, guide1, guide2, separator1, separator2, tts, bindingXmlAccessibilityDysContainer, bindingXmlAccessibilitySizeContainer, xmlAccessibilityTTSContainer);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException(
                "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @NonNull
    public static AccessibilityModeXmlBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflate detached, attach manually when asked (parent must then be non-null), then bind
        // the new root.
        View root = inflater.inflate(R.layout.accessibility_mode_xml, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AccessibilityModeXmlBinding inflate(@NonNull LayoutInflater inflater) {
        // Single-argument form: no parent, root left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }
}

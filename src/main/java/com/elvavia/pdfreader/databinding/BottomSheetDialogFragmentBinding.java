/*
 * Binds bottom_sheet_dialog_fragment: a ConstraintLayout root that includes two accessibility
 * blocks, one for PDF and one for XML. bind finds each block's root by id and wraps it in its own
 * nested binding, so the pdfAccessibility and xmlAccessibility fields give typed access to the
 * included views. The root itself serves as rootContainer.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvavia.pdfreader.R;

public final class BottomSheetDialogFragmentBinding { @NonNull public final ConstraintLayout rootLayout;

/**
 * The root of this layout.
 */ @NonNull
public ConstraintLayout getRootLayout() {
    return this.rootLayout; }

public final AccessibilityModePdfBinding pdfAccessibility;
@NonNull
public final ConstraintLayout rootContainer;
@NonNull
public final AccessibilityModeXmlBinding xmlAccessibility;

public BottomSheetDialogFragmentBinding(@NonNull ConstraintLayout rootView,
                                         @NonNull AccessibilityModePdfBinding pdfAccessibility,
                                         @NonNull ConstraintLayout rootContainer,
                                         @NonNull AccessibilityModeXmlBinding xmlAccessibility) {
    this.rootLayout = rootView;
    this.pdfAccessibility = pdfAccessibility;
    this.rootContainer = rootContainer;
    this.xmlAccessibility = xmlAccessibility;
}

@NonNull
public View getRoot() {
    return getRootLayout();
}

@NonNull
public static BottomSheetDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static BottomSheetDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
                                                       @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout's root is returned; with attachToParent true it is added
    // by hand and parent must be non-null.
    View root = inflater.inflate(R.layout.bottom_sheet_dialog_fragment, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static BottomSheetDialogFragmentBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    // The PDF block is searched first. If pdf_accessibility is missing, the error names it and
    // xml_accessibility is never searched.
    missingId: {
        id = R.id.pdf_accessibility;
        // Kept as a plain View because it is only handed to the nested bind, which resolves its
        // own typed children.
        View pdfAccessibility = rootView.findViewById(id);
        if (pdfAccessibility == null) {
            break missingId;
        }
        // Exceptions thrown by the nested bind propagate unchanged and never reach the missing-id
        // message below; the same holds for the XML block.
        AccessibilityModePdfBinding binding_pdfAccessibility = AccessibilityModePdfBinding.bind(pdfAccessibility);

        ConstraintLayout rootContainer = (ConstraintLayout) rootView;

        id = R.id.xml_accessibility;
        View xmlAccessibility = rootView.findViewById(id);
        if (xmlAccessibility == null) {
            break missingId;
        }
        AccessibilityModeXmlBinding binding_xmlAccessibility = AccessibilityModeXmlBinding.bind(xmlAccessibility);

        return new BottomSheetDialogFragmentBinding((ConstraintLayout) rootView,
                binding_pdfAccessibility, rootContainer, binding_xmlAccessibility);
    }
    // Reached only through a break, so id holds the missing block's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

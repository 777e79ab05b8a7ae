/*
 * Binds item_splitview, a ConstraintLayout root with an image container, an ImageView named fav, a
 * label, a mask layout and a thumbnail. bind finds all five children by id in field order and
 * builds the holder only when each is present. The first missing one ends binding with a
 * NullPointerException naming its resource. Unlike most layouts here it has no rootContainer
 * field, so the root is reachable only as rootLayout.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvavia.pdfreader.R;

public final class ItemSplitviewBinding { @NonNull public final ConstraintLayout rootLayout;

/**
 * The root of this layout.
 */ @NonNull
public ConstraintLayout getRootLayout() {
    return this.rootLayout; }

public final ConstraintLayout containerImage;
@NonNull
public final ImageView fav;
@NonNull
public final TextView label;
@NonNull
public final ConstraintLayout mask;
@NonNull
public final ImageView thumbnail;

public ItemSplitviewBinding(@NonNull ConstraintLayout rootView,
                             @NonNull ConstraintLayout containerImage,
                             @NonNull ImageView fav,
                             @NonNull TextView label,
                             @NonNull ConstraintLayout mask,
                             @NonNull ImageView thumbnail) {
    this.rootLayout = rootView;
    this.containerImage = containerImage;
    this.fav = fav;
    this.label = label;
    this.mask = mask;
    this.thumbnail = thumbnail;
}

@NonNull
public View getRoot() {
    return getRootLayout();
}

@NonNull
public static ItemSplitviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static ItemSplitviewBinding inflate(@NonNull LayoutInflater inflater,
                                           @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout's own root comes back; attachToParent true adds it by
    // hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_splitview, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static ItemSplitviewBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error below.
    int id;
    // The order is containerimage, fav, label, mask, thumbnail. For example, if mask is absent, id
    // holds R.id.mask at the break, the error names mask, and thumbnail is never searched.
    missingId: {
        // The resource id is containerimage, all lower case, while the field is containerImage, so
        // an error names containerimage.
        id = R.id.containerimage;
        ConstraintLayout containerImage = rootView.findViewById(id);
        if (containerImage == null) {
            break missingId;
        }

        id = R.id.fav;
        ImageView fav = rootView.findViewById(id);
        if (fav == null) {
            break missingId;
        }

        id = R.id.label;
        TextView label = rootView.findViewById(id);
        if (label == null) {
            break missingId;
        }

        id = R.id.mask;
        ConstraintLayout mask = rootView.findViewById(id);
        if (mask == null) {
            break missingId;
        }

        id = R.id.thumbnail;
        ImageView thumbnail = rootView.findViewById(id);
        if (thumbnail == null) {
            break missingId;
        }

        // The root cast throws ClassCastException if the inflated root is not a ConstraintLayout.
        return new ItemSplitviewBinding((ConstraintLayout) rootView, containerImage, fav, label, mask,
                thumbnail);
    }
    // Reached only through a break, with id holding the missing child's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

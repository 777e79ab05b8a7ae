/*
 * Holds typed references to the views of the activity_image layout: a RelativeLayout root with a
 * close button, a legend text and a WebView. The inflate methods build the view tree and pass its
 * root to bind. bind looks up each child by id, fails fast on the first missing one and only then
 * builds the holder. Every field is final, so a holder stays tied to the one tree it was built
 * from.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvavia.pdfreader.R;

public final class ActivityImageBinding {

/**
 * The root of this layout.
 */ @NonNull
public RelativeLayout getRootLayout() {
    return this.rootLayout; }

    @NonNull public final RelativeLayout rootLayout;

    @NonNull
    public final ImageButton button;
    @NonNull
    public final TextView legend;
    @NonNull
    public final WebView webImageContainer;

    public ActivityImageBinding(@NonNull RelativeLayout rootView,
                                 @NonNull ImageButton button, @NonNull TextView legend,
                                 @NonNull WebView webImageContainer) {
        this.rootLayout = rootView;
        this.button = button;
        this.legend = legend;
        this.webImageContainer = webImageContainer;
    }

    @NonNull
    public View getRoot() {
        return getRootLayout();
    }

    @NonNull
    public static ActivityImageBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes the call return the layout's own root rather
        // than the parent, while a parent still supplies layout params. When attachToParent is
        // true the root is added by hand, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityImageBinding bind(@NonNull View rootView) {
        // A missing view breaks out with its id for the error below.
        int id;
        // Each lookup sets id before searching, so a break leaves the id of the first missing
        // view. For example, if legend is absent, id holds R.id.legend, the WebView is never
        // searched, and the message names legend.
        missingId: {
            id = R.id.btn_close;
            ImageButton button = rootView.findViewById(id);
            if (button == null) {
                break missingId;
            }

            id = R.id.legend;
            TextView legend = rootView.findViewById(id);
            if (legend == null) {
                break missingId;
            }

            id = R.id.web_image_container;
            WebView webImageContainer = rootView.findViewById(id);
            if (webImageContainer == null) {
                break missingId;
            }

            // Throws ClassCastException if the inflated root is not a RelativeLayout.
            return new ActivityImageBinding((RelativeLayout) rootView, button, legend,
                    webImageContainer);
        }
        // Reached only through a break. getResourceName turns the numeric id into its full
        // resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the views of the layout_toc layout to typed fields so callers reach them without repeated
 * lookups. Either inflate overload inflates the layout and passes its root to bind, which finds
 * four children by id and casts the root itself to serve as rootContainer. bind can also be called
 * on a root inflated elsewhere. Every field is required: if any child is missing, bind throws
 * before a binding exists, so a returned instance has no null field.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvavia.pdfreader.R;

public final class LayoutTocBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView blur;

  @NonNull
  public final ConstraintLayout containerForWebview;

  @NonNull
  public final ConstraintLayout containerToc;

  /**
   * Same object as rootView, because bind casts the root itself instead of looking up a child.
   */
  @NonNull
  public final ConstraintLayout rootContainer;

  @NonNull
  public final ConstraintLayout topContainer;

  public LayoutTocBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView blur,
      @NonNull ConstraintLayout containerForWebview, @NonNull ConstraintLayout containerToc,
      @NonNull ConstraintLayout rootContainer, @NonNull ConstraintLayout topContainer) {
    this.rootView = rootView;
    this.blur = blur;
    this.containerForWebview = containerForWebview;
    this.containerToc = containerToc;
    this.rootContainer = rootContainer;
    this.topContainer = topContainer;
  }

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public ConstraintLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static LayoutTocBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTocBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build the root's layout params from it, while false keeps
    // the root detached so attaching depends only on attachToParent; when that flag is true,
    // parent must be non-null.
    View root = inflater.inflate(R.layout.layout_toc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTocBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id set.
    int id;
    missingId: {
      id = R.id.blur;
      ImageView blur = (ImageView) rootView.findViewById(id);
      if (blur == null) {
        break missingId;
      }

      id = R.id.container_for_webview;
      ConstraintLayout containerForWebview = (ConstraintLayout) rootView.findViewById(id);
      if (containerForWebview == null) {
        break missingId;
      }

      id = R.id.container_toc;
      ConstraintLayout containerToc = (ConstraintLayout) rootView.findViewById(id);
      if (containerToc == null) {
        break missingId;
      }

      ConstraintLayout rootContainer = (ConstraintLayout) rootView;

      id = R.id.top_container;
      ConstraintLayout topContainer = (ConstraintLayout) rootView.findViewById(id);
      if (topContainer == null) {
        break missingId;
      }

      return new LayoutTocBinding((ConstraintLayout) rootView, blur, containerForWebview,
          containerToc, rootContainer, topContainer);
    }
    // Reached only through a break, with id holding the last id assigned; if blur is found but
    // container_for_webview is not, the message carries container_for_webview's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

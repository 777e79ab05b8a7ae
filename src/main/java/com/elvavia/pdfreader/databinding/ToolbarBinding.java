/*
 * Binds the toolbar layout, whose root is an AppCompat Toolbar containing a title TextView, to
 * fields. inflate passes the root to bind, which casts it and requires the toolbar_title child,
 * throwing with that id if it is absent.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.elvavia.pdfreader.R;

public final class ToolbarBinding {
  @NonNull
  public final Toolbar rootView;

  @NonNull
  public final Toolbar toolbarView;

  @NonNull
  public final TextView toolbarTitle;

  public ToolbarBinding(@NonNull Toolbar rootView, @NonNull Toolbar toolbarView,
      @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.toolbarView = toolbarView;
    this.toolbarTitle = toolbarTitle;
  }

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public Toolbar getRootView() {
    return rootView;
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params; it must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    // The cast runs before any lookup, so a root that is not a Toolbar throws ClassCastException
    // before the title is checked; toolbarView and rootView end up as the same object.
    Toolbar toolbarView = (Toolbar) rootView;

    int id;
    missingId: {
      id = R.id.toolbar_title;
      TextView toolbarTitle = (TextView) rootView.findViewById(id);
      if (toolbarTitle == null) {
        break missingId;
      }

      return new ToolbarBinding((Toolbar) rootView, toolbarView, toolbarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

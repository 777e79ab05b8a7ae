/*
 * Wraps the shadow_toolbar layout, whose root ConstraintLayout is the only bound view, so bind
 * performs no child lookups. The inflate overloads inflate the layout, attach it to parent when
 * asked, and pass the root to bind.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvavia.pdfreader.R;

public final class ShadowToolbarBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout shadowToolbar;

  public ShadowToolbarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout shadowToolbar) {
    this.rootView = rootView;
    this.shadowToolbar = shadowToolbar;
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
  public static ShadowToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShadowToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent requires a non-null parent, because addView is called on it.
    View root = inflater.inflate(R.layout.shadow_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShadowToolbarBinding bind(@NonNull View rootView) {
    // No findViewById call follows, so without this check a null root would pass both casts and
    // produce a binding with null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // shadowToolbar is the root itself; a root that is not a ConstraintLayout throws
    // ClassCastException here.
    ConstraintLayout shadowToolbar = (ConstraintLayout) rootView;

    return new ShadowToolbarBinding((ConstraintLayout) rootView, shadowToolbar);
  }
}

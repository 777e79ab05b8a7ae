/*
 * Binds the splitview_navigation layout to fields: a TabLayout segment control and three TabItem
 * ids. The inflate overloads pass the inflated root to bind. bind looks up the three TabItems
 * without requiring them, then requires the TabLayout and reuses the root as rootContainer. A
 * returned binding always has segmentControl and both root fields set, while btnAll, btnBonus and
 * btnBookmark may each be null.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.elvavia.pdfreader.R;

public final class SplitviewNavigationBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * May be null even when the layout declares this id, as the lookup note in bind explains; check
   * before use.
   */
  @Nullable
  public final TabItem btnAll;

  @Nullable
  public final TabItem btnBonus;

  @Nullable
  public final TabItem btnBookmark;

  @NonNull
  public final TabLayout segmentControl;

  @NonNull
  public final ConstraintLayout rootContainer;

  public SplitviewNavigationBinding(@NonNull ConstraintLayout rootView,
      @Nullable TabItem btnAll, @Nullable TabItem btnBonus, @Nullable TabItem btnBookmark,
      @NonNull TabLayout segmentControl, @NonNull ConstraintLayout rootContainer) {
    this.rootView = rootView;
    this.btnAll = btnAll;
    this.btnBonus = btnBonus;
    this.btnBookmark = btnBookmark;
    this.segmentControl = segmentControl;
    this.rootContainer = rootContainer;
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
  public static SplitviewNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplitviewNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only supplies layout params here; addView runs on it when attachToParent is true, so
    // it must then be non-null.
    View root = inflater.inflate(R.layout.splitview_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplitviewNavigationBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id set.
    int id;
    missingId: {
      // TabLayout turns TabItem entries into tabs without keeping them as child views,
      // so these lookups may yield null and are not required.
      id = R.id.btnAll;
      TabItem btnAll = (TabItem) rootView.findViewById(id);

      id = R.id.btnBonus;
      TabItem btnBonus = (TabItem) rootView.findViewById(id);

      id = R.id.btnBookmark;
      TabItem btnBookmark = (TabItem) rootView.findViewById(id);

      id = R.id.segmentControl;
      TabLayout segmentControl = (TabLayout) rootView.findViewById(id);
      if (segmentControl == null) {
        break missingId;
      }

      // rootContainer is the same object as rootView.
      ConstraintLayout rootContainer = (ConstraintLayout) rootView;

      return new SplitviewNavigationBinding((ConstraintLayout) rootView, btnAll, btnBonus,
          btnBookmark, segmentControl, rootContainer);
    }
    // Only a missing segmentControl reaches this point, so id is always R.id.segmentControl here;
    // the optional lookups never break out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

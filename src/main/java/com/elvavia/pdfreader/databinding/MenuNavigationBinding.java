/*
 * Binds the views of the menu_navigation layout to fields: a TabLayout segment control and four
 * TabItem ids. The inflate overloads inflate the layout and hand its root to bind. bind looks up
 * the four TabItems and the TabLayout, then reuses the root as rootContainer. Only the TabLayout
 * is required, so the four button fields may be null in a returned binding and callers must check
 * them before use.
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

public final class MenuNavigationBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @Nullable
  public final TabItem btnArticle;

  @Nullable
  public final TabItem btnPDF;

  @Nullable
  public final TabItem btnSplitView;

  @Nullable
  public final TabItem btnToc;

  @NonNull
  public final TabLayout segmentControl;

  @NonNull
  public final ConstraintLayout rootContainer;

  public MenuNavigationBinding(@NonNull ConstraintLayout rootView, @Nullable TabItem btnArticle,
      @Nullable TabItem btnPDF, @Nullable TabItem btnSplitView, @Nullable TabItem btnToc,
      @NonNull TabLayout segmentControl, @NonNull ConstraintLayout rootContainer) {
    this.rootView = rootView;
    this.btnArticle = btnArticle;
    this.btnPDF = btnPDF;
    this.btnSplitView = btnSplitView;
    this.btnToc = btnToc;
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
  public static MenuNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params suited to parent;
    // parent must be non-null whenever attachToParent is true, because addView is then called on
    // it.
    View root = inflater.inflate(R.layout.menu_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuNavigationBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id set.
    int id;
    missingId: {
      // TabLayout turns TabItem entries into tabs without keeping them as child views,
      // so these lookups may yield null and are not required.
      id = R.id.btnArticle;
      TabItem btnArticle = (TabItem) rootView.findViewById(id);

      id = R.id.btnPDF;
      TabItem btnPDF = (TabItem) rootView.findViewById(id);

      id = R.id.btnSplitView;
      TabItem btnSplitView = (TabItem) rootView.findViewById(id);

      id = R.id.btnToc;
      TabItem btnToc = (TabItem) rootView.findViewById(id);

      // This is the one required lookup, and id is reassigned first, so a missing segmentControl
      // reports its own id and never one of the TabItem ids set above.
      id = R.id.segmentControl;
      TabLayout segmentControl = (TabLayout) rootView.findViewById(id);
      if (segmentControl == null) {
        break missingId;
      }

      // rootContainer and rootView end up as the same ConstraintLayout; a root of another type
      // fails this cast with ClassCastException rather than the missing-view message.
      ConstraintLayout rootContainer = (ConstraintLayout) rootView;

      return new MenuNavigationBinding((ConstraintLayout) rootView, btnArticle, btnPDF,
          btnSplitView, btnToc, segmentControl, rootContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the search_view_modular layout, whose root is a LinearLayout, to fields for two buttons, a
 * search text field, a progress bar, a result list and a separator. The inflate overloads hand the
 * inflated root to bind, which looks up the six children in a fixed order and stops at the first
 * missing one. Because every child is required, a returned binding never has a null field. A
 * failed bind reports exactly one id, the earliest missing one in that order.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvavia.pdfreader.R;
import com.pspdfkit.ui.LocalizedEditText;

public final class SearchViewModularBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final LocalizedEditText pspdfSearchEditTextModular;

  @NonNull
  public final ProgressBar pspdfSearchProgressModular;

  @NonNull
  public final ListView pspdfSearchResultlist;

  @NonNull
  public final View pspdfSeparator;

  @NonNull
  public final Button searchClearBtn;

  public SearchViewModularBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull LocalizedEditText pspdfSearchEditTextModular,
      @NonNull ProgressBar pspdfSearchProgressModular, @NonNull ListView pspdfSearchResultlist,
      @NonNull View pspdfSeparator, @NonNull Button searchClearBtn) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.pspdfSearchEditTextModular = pspdfSearchEditTextModular;
    this.pspdfSearchProgressModular = pspdfSearchProgressModular;
    this.pspdfSearchResultlist = pspdfSearchResultlist;
    this.pspdfSeparator = pspdfSeparator;
    this.searchClearBtn = searchClearBtn;
  }

  @NonNull
  public View getRoot() {
    return getRootView();
  }

  @NonNull
  public LinearLayout getRootView() {
    return rootView;
  }

  @NonNull
  public static SearchViewModularBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchViewModularBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used only for layout params here; a true attachToParent with a null parent fails
    // at addView.
    View root = inflater.inflate(R.layout.search_view_modular, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchViewModularBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id set.
    int id;
    missingId: {
      id = R.id.cancel;
      Button cancel = (Button) rootView.findViewById(id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.pspdf__search_edit_text_modular;
      LocalizedEditText pspdfSearchEditTextModular = (LocalizedEditText) rootView.findViewById(id);
      if (pspdfSearchEditTextModular == null) {
        break missingId;
      }

      id = R.id.pspdf__search_progress_modular;
      ProgressBar pspdfSearchProgressModular = (ProgressBar) rootView.findViewById(id);
      if (pspdfSearchProgressModular == null) {
        break missingId;
      }

      id = R.id.pspdf__search_resultlist;
      ListView pspdfSearchResultlist = (ListView) rootView.findViewById(id);
      if (pspdfSearchResultlist == null) {
        break missingId;
      }

      id = R.id.pspdf__separator;
      // The separator is kept as a plain View without a cast, so the id may sit on any view type.
      View pspdfSeparator = rootView.findViewById(id);
      if (pspdfSeparator == null) {
        break missingId;
      }

      id = R.id.search_clear_btn;
      Button searchClearBtn = (Button) rootView.findViewById(id);
      if (searchClearBtn == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, so a root of another type passes all six
      // lookups and then throws ClassCastException instead of the missing-view message.
      return new SearchViewModularBinding((LinearLayout) rootView, cancel, pspdfSearchEditTextModular,
          pspdfSearchProgressModular, pspdfSearchResultlist, pspdfSeparator, searchClearBtn);
    }
    // If both the progress bar and the clear button are missing, id still holds the progress bar's
    // id, because lookups run in order and the first failure breaks out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

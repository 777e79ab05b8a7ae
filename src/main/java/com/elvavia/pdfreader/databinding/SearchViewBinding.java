/*
 * Binds the search_view layout, a ConstraintLayout root holding a PSPDFKit PdfSearchViewModular,
 * to typed fields. inflate passes the inflated root to bind. bind requires the searchModularView
 * child and throws with its resource name if it is absent, so a returned binding holds both views.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvavia.pdfreader.R;
import com.pspdfkit.ui.search.PdfSearchViewModular;

public final class SearchViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final PdfSearchViewModular searchModularView;

  public SearchViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull PdfSearchViewModular searchModularView) {
    this.rootView = rootView;
    this.searchModularView = searchModularView;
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
  public static SearchViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout params without attaching; a true attachToParent needs a non-null
    // parent, since addView is then called on it.
    View root = inflater.inflate(R.layout.search_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchViewBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id set.
    int id;
    missingId: {
      id = R.id.searchModularView;
      PdfSearchViewModular searchModularView = (PdfSearchViewModular) rootView.findViewById(id);
      if (searchModularView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, otherwise this cast throws ClassCastException even
      // though the child was found.
      return new SearchViewBinding((ConstraintLayout) rootView, searchModularView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

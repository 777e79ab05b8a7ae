/*
 * Binds the stepper layout, a ConstraintLayout holding two AppCompatButton children, a Guideline
 * and a RelativeLayout, to fields. inflate hands the inflated root to bind. bind finds the four
 * children in order, stops at the first missing one and reports its id, and otherwise reuses the
 * root as the stepper field.
 */
package com.elvavia.pdfreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.elvavia.pdfreader.R;

public final class StepperBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton aMinus;

  @NonNull
  public final AppCompatButton aPlus;

  @NonNull
  public final Guideline guide4;

  @NonNull
  public final RelativeLayout separator5;

  /**
   * Same object as rootView, taken from the root itself rather than looked up by id.
   */
  @NonNull
  public final ConstraintLayout stepper;

  public StepperBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatButton aMinus,
      @NonNull AppCompatButton aPlus, @NonNull Guideline guide4,
      @NonNull RelativeLayout separator5, @NonNull ConstraintLayout stepper) {
    this.rootView = rootView;
    this.aMinus = aMinus;
    this.aPlus = aPlus;
    this.guide4 = guide4;
    this.separator5 = separator5;
    this.stepper = stepper;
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
  public static StepperBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StepperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching gives the root parent-based layout params; a
    // true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.stepper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StepperBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id set.
    int id;
    missingId: {
      id = R.id.a_minus;
      AppCompatButton aMinus = (AppCompatButton) rootView.findViewById(id);
      if (aMinus == null) {
        break missingId;
      }

      id = R.id.a_plus;
      AppCompatButton aPlus = (AppCompatButton) rootView.findViewById(id);
      if (aPlus == null) {
        break missingId;
      }

      // The Guideline is looked up and required like any other view, so a layout without it fails
      // to bind.
      id = R.id.guide4;
      Guideline guide4 = (Guideline) rootView.findViewById(id);
      if (guide4 == null) {
        break missingId;
      }

      id = R.id.separator5;
      RelativeLayout separator5 = (RelativeLayout) rootView.findViewById(id);
      if (separator5 == null) {
        break missingId;
      }

      ConstraintLayout stepper = (ConstraintLayout) rootView;

      return new StepperBinding((ConstraintLayout) rootView, aMinus, aPlus, guide4, separator5,
          stepper);
    }
    // id names the first missing view in lookup order: with both buttons present but guide4 and
    // separator5 missing, the message names guide4.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Builds a dialog's layout in code and keeps its content in fields that one refresh method copies
 * onto the views. Setters and changeAlertType store a value and call refresh, which does nothing
 * until onCreate has created the views, so a dialog can be set up before show and changed while it
 * shows. The alert type only decides visibility: the progress type shows the spinner and hides
 * both buttons, any other type hides the spinner and shows the confirm button, plus the cancel
 * button once a cancel text is set.
 */
package com.evdarix.standalone.app.giepresse.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The app's alert dialog: a title, a progress bar while loading, a confirm button and, once its text is set, a cancel
 * button; its type (error, success, progress) can change while it shows.
 */
public class SweetAlertDialog extends Dialog {

    public interface OnSweetClickListener {

        void onClick(SweetAlertDialog sweetAlertDialog);

    }

    /**
     * Colours the progress bar of a dialog of the progress type.
     */
    public final class ProgressHelper {

        /**
         * Grey until set; a colour set before the dialog is created is kept here and applied by
         * onCreate.
         */
        private int barColor = Color.GRAY;

        public int getBarColor() {
            return barColor;
        }

        public void setBarColor(int barColor) {
            this.barColor = barColor;
            // The progress bar exists only after onCreate; before that the colour is just stored.
            if (progressBar != null) {
                progressBar.getIndeterminateDrawable().setColorFilter(barColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    public static final int ERROR_TYPE = 1;

    public static final int SUCCESS_TYPE = 2;

    public static final int PROGRESS_TYPE = 5;

    private final ProgressHelper progressHelper = new ProgressHelper();

    private int alertType;

    private CharSequence titleText;

    private boolean titleSingleLine = true;

    private CharSequence confirmText;

    private CharSequence cancelText;

    private OnSweetClickListener confirmClickListener;

    private TextView titleView;

    private ProgressBar progressBar;

    private Button confirmButton;

    private Button cancelButton;

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        this.alertType = alertType;
        // The default confirm label is the platform's OK string, replaced by setConfirmText.
        confirmText = context.getText(android.R.string.ok);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // 16 dp in pixels: with a density of 2.0 the padding is 32 px on each side; the cast drops
        // any fraction.
        final int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        progressBar = new ProgressBar(context);
        titleView = new TextView(context);
        titleView.setTextSize(19);
        titleView.setGravity(Gravity.CENTER);
        final LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        cancelButton = new Button(context);
        // cancel() rather than dismiss(), so a cancel listener set on the Dialog also runs before
        // it closes.
        cancelButton.setOnClickListener(view -> cancel());
        confirmButton = new Button(context);
        confirmButton.setOnClickListener(view -> {
            // With a listener set, closing the dialog is up to the listener; without one,
            // confirming just dismisses.
            if (confirmClickListener != null) {
                confirmClickListener.onClick(this);
            } else {
                dismiss();
            }
        });
        buttons.addView(cancelButton);
        buttons.addView(confirmButton);
        root.addView(progressBar);
        root.addView(titleView);
        root.addView(buttons);
        setContentView(root);
        // Applies a colour chosen before the views existed, now that progressBar is set.
        progressHelper.setBarColor(progressHelper.barColor);
        // Copies every value set before show onto the new views.
        refresh();
    }

    private void refresh() {
        // Views are created in onCreate; before that only the fields change, and onCreate's own
        // refresh applies them.
        if (titleView == null) {
            return;
        }
        titleView.setText(titleText);
        titleView.setSingleLine(titleSingleLine);
        // A null title removes the title view from the layout, not just its text.
        titleView.setVisibility(titleText == null ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(alertType == PROGRESS_TYPE ? View.VISIBLE : View.GONE);
        confirmButton.setText(confirmText);
        confirmButton.setVisibility(alertType == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
        cancelButton.setText(cancelText);
        // An error dialog on which setCancelText was called shows both buttons; a progress dialog
        // shows neither, whatever the cancel text.
        cancelButton.setVisibility(alertType != PROGRESS_TYPE && cancelText != null ? View.VISIBLE : View.GONE);
    }

    public int getAlerType() {
        return alertType;
    }

    /**
     * Switching to PROGRESS_TYPE while showing hides the buttons and shows the spinner; switching
     * back restores them.
     */
    public void changeAlertType(int alertType) {
        this.alertType = alertType;
        refresh();
    }

    public ProgressHelper getProgressHelper() {
        return progressHelper;
    }

    public CharSequence getTitleText() {
        return titleText;
    }

    public SweetAlertDialog setTitleText(CharSequence titleText) {
        this.titleText = titleText;
        refresh();
        return this;
    }

    /**
     * Routes the platform title calls to the dialog's own title view instead of the window title.
     */
    @Override
    public void setTitle(CharSequence title) {
        setTitleText(title);
    }

    @Override
    public void setTitle(int titleId) {
        setTitleText(getContext().getText(titleId));
    }

    public boolean getTitleSingleLine() {
        return titleSingleLine;
    }

    public SweetAlertDialog setTitleSingleLine(boolean singleLine) {
        titleSingleLine = singleLine;
        refresh();
        return this;
    }

    public SweetAlertDialog setConfirmText(int confirmTextId) {
        confirmText = getContext().getText(confirmTextId);
        refresh();
        return this;
    }

    public SweetAlertDialog setCancelText(int cancelTextId) {
        cancelText = getContext().getText(cancelTextId);
        refresh();
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        // No refresh is needed: the click handler reads this field at click time.
        confirmClickListener = listener;
        return this;
    }

}

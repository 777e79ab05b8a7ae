/*
 * Base for dialog-style activities made of a backdrop root view, a card and a cross button.
 * Subclasses name the layout and root id, and onRetrieveDisplayObjects inflates it and registers
 * this listener on all three views. Taps on the cross or backdrop finish the activity, while the
 * card's own listener absorbs taps that would otherwise reach the backdrop.
 */
package com.evdarix.standalone.app.giepresse;

import android.os.Build;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import fr.epresse.android.R;

public abstract class AbstractTitleDialogActivity extends EpresseActivity implements View.OnClickListener {
    public View rootView;
    public View cardView;
    public View crossButton;

    @LayoutRes
    public abstract int getLayoutId();

    @IdRes
    public abstract int getRootViewId();

    @Override
    public void onRetrieveDisplayObjects() {
        super.onRetrieveDisplayObjects();
        setContentView(getLayoutId());
        // Retrieve views and register click listeners for rootView, cardView and crossButton
        rootView = findViewById(getRootViewId());
        rootView.setOnClickListener(this);
        // The layout must contain cardView and crossButton ids, because the results are used
        // without null checks.
        cardView = findViewById(R.id.cardView);
        cardView.setOnClickListener(this);
        crossButton = findViewById(R.id.crossButton);
        crossButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == crossButton || v == rootView) {
            finish();
        }
    }

    @Override
    public boolean canRotate() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}

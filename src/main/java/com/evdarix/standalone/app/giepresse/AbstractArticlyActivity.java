/*
 * Base for article screens: creation paints the support action bar white, and the back key is
 * offered to the opened detail fragment before the activity closes. onBackPressed asks the
 * aggregate for its opened fragment, and only a DetailArticlyFragment may consume the key. When it
 * returns false, or another fragment or none is open, the default back handling runs unless the
 * activity is already finishing.
 */
package com.evdarix.standalone.app.giepresse;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.evdarix.standalone.app.giepresse.app.EpresseActivityAggregate;
import com.evdarix.standalone.app.giepresse.fragment.DetailArticlyFragment;
import com.talvovel.droid4me.support.v4.app.SmartFragment;

import fr.epresse.android.R;

public abstract class AbstractArticlyActivity extends EpresseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar mActionBar = getSupportActionBar();
        // getSupportActionBar returns null when the activity has no action bar.
        if (mActionBar != null) {
            ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.white));
            mActionBar.setBackgroundDrawable(colorDrawable);
        }
    }

    @Override
    public void onRetrieveDisplayObjects() {
        // Nothing to do
    }

    @Override
    public void onBackPressed() {
        EpresseActivityAggregate epresseActivityAggregate = (EpresseActivityAggregate) getAggregate();
        SmartFragment currentOpenedFragment = epresseActivityAggregate.getOpenedFragment();
        // Check in order to know if a fragment can handle the back key pressed
        if (currentOpenedFragment == null
                || !(currentOpenedFragment instanceof DetailArticlyFragment)
                || !((DetailArticlyFragment) currentOpenedFragment).onBackPressed()) {
            // If received event hasn't been consumed by a fragment so close this activity
            if (!isFinishing()) {
                super.onBackPressed();
            }
        }
    }
}

package com.evdarix.standalone.app.giepresse.fragment;

import android.content.Intent;
import android.view.View;

import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;

/**
 * Save button of the category tab, handled by updateCategories in the fragment.
 */
public class FavouritesCustomisationFragment$7 implements View.OnClickListener {

    public FavouritesCustomisationFragment fragment;

    @Override
    public void onClick(View v) {
        LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(new Intent("updateCategoryFavourites"));
    }
}

/*
 * Adapter that reorders by swapping two entries of the inherited wrappers list in place.
 */
package com.evdarix.standalone.app.giepresse.recycler;

import android.app.Activity;

import java.util.Collections;

public class ReorderSmartAdapter extends ReorderRecyclerView.ReorderAdapter
{

  public ReorderSmartAdapter(Activity activity)
  {
    super(activity);
  }

  @Override
  public void swapElements(int from, int to)
  {
    // Indexes outside the list's bounds throw.
    Collections.swap(wrappers, from, to);
  }

}

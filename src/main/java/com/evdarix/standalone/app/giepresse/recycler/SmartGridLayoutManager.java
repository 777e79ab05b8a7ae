package com.evdarix.standalone.app.giepresse.recycler;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The vertical grid of the category screens: the number of columns comes from a resource, and how many columns a row
 * covers from the adapter, through the span size lookup that the screen sets.
 */
public class SmartGridLayoutManager
    extends GridLayoutManager
{

  /**
   * spanCount is the number of columns per row; GridLayoutManager rejects a value below 1.
   */
  public SmartGridLayoutManager(Context context, int spanCount)
  {
    super(context, spanCount);
  }

}

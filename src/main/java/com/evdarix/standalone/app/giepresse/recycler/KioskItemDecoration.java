/*
 * Item decoration that keeps a space size and a padding size but applies no offsets, so items keep
 * their natural layout.
 */
package com.evdarix.standalone.app.giepresse.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class KioskItemDecoration extends RecyclerView.ItemDecoration
{

  public final float spaceSize;

  public final float paddingSize;

  public KioskItemDecoration(final float spaceSize, final float paddingSize)
  {
    super();
    // Neither stored size is read by getItemOffsets.
    this.spaceSize = spaceSize;
    this.paddingSize = paddingSize;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
  {
    // No offsets are applied
  }

}

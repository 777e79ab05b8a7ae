// Replacement for the maker's droid4me page indicator, written from its callers.
package com.talvovel.droid4me.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of dots, one a page, the dot of the selected page being in the selected state (the dot drawable is expected
 * to be a state list).
 */
public class SmartPageIndicator
    extends LinearLayout
{

  private int selection;

  public SmartPageIndicator(Context context)
  {
    super(context);
    init();
  }

  public SmartPageIndicator(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public SmartPageIndicator(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init()
  {
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER);
  }

  /**
   * @param count        the number of pages
   * @param dotDrawable  the drawable of a dot
   * @param heightPixels the height of a dot
   */
  public void setPagesCount(int count, int dotDrawable, int heightPixels)
  {
    removeAllViews();
    for (int index = 0; index < count; index++)
    {
      final ImageView dot = new ImageView(getContext());
      dot.setImageResource(dotDrawable);
      dot.setAdjustViewBounds(true);
      final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, heightPixels);
      layoutParams.leftMargin = layoutParams.rightMargin = heightPixels / 2;
      addView(dot, layoutParams);
    }
    setSelection(count == 0 ? 0 : Math.min(selection, count - 1));
  }

  public int getSelection()
  {
    return selection;
  }

  public void setSelection(int selection)
  {
    this.selection = selection;
    for (int index = 0; index < getChildCount(); index++)
    {
      getChildAt(index).setSelected(index == selection);
    }
  }

}

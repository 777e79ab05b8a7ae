// Replacement for the maker's droid4me relative layout, written from its callers.
package com.talvovel.droid4me.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A relative layout whose height may follow its width.
 */
public class SmartRelativeLayout
    extends RelativeLayout
    implements SmartViewExtension
{

  private float ratio;

  private boolean requestLayoutDisabled;

  public SmartRelativeLayout(Context context)
  {
    super(context);
  }

  public SmartRelativeLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public SmartRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void setRatio(float ratio)
  {
    this.ratio = ratio;
    requestLayout();
  }

  @Override
  public void setRequestLayoutDisabled(boolean requestLayoutDisabled)
  {
    this.requestLayoutDisabled = requestLayoutDisabled;
  }

  @Override
  public void requestLayout()
  {
    if (requestLayoutDisabled == false)
    {
      super.requestLayout();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    if (ratio > 0f && View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED)
    {
      final int width = View.MeasureSpec.getSize(widthMeasureSpec);
      super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.round(width * ratio), View.MeasureSpec.EXACTLY));
    }
    else
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}

package com.evdarix.standalone.app.giepresse.widget;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A span that draws and measures its text with the given typeface (a font resource, for instance).
 */
public class CustomTypefaceSpan
    extends MetricAffectingSpan
{

  private final Typeface typeface;

  public CustomTypefaceSpan(Typeface typeface)
  {
    this.typeface = typeface;
  }

  @Override
  public void updateDrawState(TextPaint textPaint)
  {
    applyTypeface(textPaint);
  }

  @Override
  public void updateMeasureState(TextPaint textPaint)
  {
    applyTypeface(textPaint);
  }

  private void applyTypeface(TextPaint textPaint)
  {
    // A missing font leaves the paint's own typeface
    if (typeface != null)
    {
      textPaint.setTypeface(typeface);
    }
  }

}

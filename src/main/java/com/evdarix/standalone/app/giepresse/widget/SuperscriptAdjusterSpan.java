package com.evdarix.standalone.app.giepresse.widget;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A span that raises its text further by the given ratio of the font ascent, on top of a {@link
 * android.text.style.SuperscriptSpan} (the exponent of a price, for instance).
 */
public class SuperscriptAdjusterSpan
    extends MetricAffectingSpan
{

  private final float ratio;

  public SuperscriptAdjusterSpan(float ratio)
  {
    this.ratio = ratio;
  }

  @Override
  public void updateDrawState(TextPaint textPaint)
  {
    shiftBaseline(textPaint);
  }

  @Override
  public void updateMeasureState(TextPaint textPaint)
  {
    shiftBaseline(textPaint);
  }

  private void shiftBaseline(TextPaint textPaint)
  {
    // The ascent is negative, so the shift goes up
    textPaint.baselineShift += (int) (textPaint.ascent() * ratio);
  }

}

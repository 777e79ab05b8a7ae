package com.evdarix.standalone.app.giepresse.widget;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Raises its text by the given ratio of the font ascent, on top of a SuperscriptSpan on the same range, to set how
 * high an exponent stands.
 */
public class SuperscriptAdjusterSpan extends MetricAffectingSpan {

    private final float ratio;

    public SuperscriptAdjusterSpan(float ratio) {
        this.ratio = ratio;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // ascent() is negative, so a positive ratio raises the text; e.g. ascent -20 and ratio
        // 0.25 add -5. Added rather than set, so it stacks on the SuperscriptSpan's own shift.
        paint.baselineShift += (int) (paint.ascent() * ratio);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Shifted when measuring too, so the line height makes room for the raised text.
        paint.baselineShift += (int) (paint.ascent() * ratio);
    }

}

/*
 * Draws the span's drawable centred on the middle of the text's font height rather than on its
 * baseline.
 */
package com.evdarix.standalone.app.giepresse.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image span whose drawable stands vertically centred on its text line.
 */
public class CenterImageSpan extends ImageSpan {

    public CenterImageSpan(Context context, int drawableResourceId) {
        super(context, drawableResourceId);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        final Drawable drawable = getDrawable();
        final Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Font ascent is negative, so y plus half of ascent plus descent is the text's middle:
        // baseline 100, ascent -40 and descent 10 give 85, and a 20 px drawable is drawn from 75.
        final int transY = y + (fontMetrics.descent + fontMetrics.ascent) / 2 - drawable.getBounds().height() / 2;
        // Save and restore keep the translation from reaching later drawing on the same canvas.
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

}

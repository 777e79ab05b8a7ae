/*
 * Movement method that acts when a finger lifts: it finds the URL span under the touch and opens
 * that URL inside InternalWebViewActivity instead of using the default link handling. Every other
 * event, and any lift that hits no link, goes to LinkMovementMethod.
 */
package com.evdarix.standalone.app.giepresse.widget;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.evdarix.standalone.app.giepresse.InternalWebViewActivity;

/**
 * MovementMethod for TextViews which can handle taps on links.
 */
final public class EpresseLinkMovementMethod extends LinkMovementMethod {
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        boolean result = false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates by dropping the padding and adding
            // the scroll. For example, a lift at x 120 with 16 px of total left padding and no
            // scroll gives x 104.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range returns the spans that cover that offset, and only the first one
            // is used.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if (link.length > 0) {
                final String url = link[0].getURL();
                final Context context = widget.getContext();
                final Intent intent = new Intent(context, InternalWebViewActivity.class)
                        .putExtra("pageUrl", url);
                // Returning true without calling super keeps the span's own click action from also
                // running.
                context.startActivity(intent);
                result = true;
            }
        }
        if (!result) {
            result = super.onTouchEvent(widget, buffer, event);
        }
        return result;
    }
}

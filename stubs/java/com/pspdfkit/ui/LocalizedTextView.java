// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView of the SDK's layouts. */
public class LocalizedTextView extends TextView {
    public LocalizedTextView(Context context) {
        super(context);
    }

    public LocalizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

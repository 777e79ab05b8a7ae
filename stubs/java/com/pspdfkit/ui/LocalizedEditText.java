// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** An EditText of the SDK's layouts. */
public class LocalizedEditText extends EditText {
    public LocalizedEditText(Context context) {
        super(context);
    }

    public LocalizedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

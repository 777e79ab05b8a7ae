// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** One choice of a settings row; the activated one is shown fully opaque, the others faded. */
public class SettingsModePickerItem extends TextView {
    public SettingsModePickerItem(Context context) {
        this(context, null);
    }

    public SettingsModePickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setActivated(false);
    }

    @Override public void setActivated(boolean activated) {
        super.setActivated(activated);
        setAlpha(activated ? 1f : 0.5f);
    }
}

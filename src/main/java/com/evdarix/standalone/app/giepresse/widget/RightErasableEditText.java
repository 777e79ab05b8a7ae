/*
 * EditText that shows a clear icon in the right compound drawable slot only while it holds text,
 * and empties itself when a finger lifts on that icon. The view listens to its own touches and
 * text changes, both set up in init. A listener passed to setOnTouchListener is kept and only
 * called for touches outside the icon. eraseDrawable holds the icon even while it is hidden.
 */
package com.evdarix.standalone.app.giepresse.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import fr.epresse.android.R;

/**
 * A customized {@link android.widget.EditText} with a clear icon on its right side
 */
public class RightErasableEditText extends AppCompatEditText implements View.OnTouchListener {

    public Drawable eraseDrawable;
    public OnTouchListener onTouchListener;

    public RightErasableEditText(Context context) {
        super(context);
        init();
    }

    public RightErasableEditText(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public RightErasableEditText(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    /**
     * Stores the listener rather than installing it, so this view stays the real touch listener
     * and forwards to it.
     */
    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getDisplayedDrawable() != null) {
            int x, y;
            x = (int) event.getX();
            y = (int) event.getY();
            // The hit area is the icon width plus the right padding at the right edge, over the
            // full height. With a width of 400, right padding of 16 and a 48 px icon, it covers x
            // from 336 to 400.
            int left = getWidth() - getPaddingRight() - eraseDrawable.getIntrinsicWidth();
            if (x >= left && x <= getWidth() && y >= 0 && y <= getBottom() - getTop()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }
                // Every event in the area is consumed so the text field does not react, but only
                // the lift clears the text.
                return true;
            }
        }

        if (onTouchListener != null) {
            return onTouchListener.onTouch(v, event);
        }

        return false;
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        initEraseIcon();
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void init() {
        super.setOnTouchListener(this);
        addTextChangedListener(new TextWatcherAdapter(this,
                (editText, text) -> setClearIconVisible(text != null && !text.equals(""))));
        initEraseIcon();
        setClearIconVisible(false);
    }

    public final void initEraseIcon() {
        eraseDrawable = null;
        eraseDrawable = getCompoundDrawables()[2];
        if (eraseDrawable == null) {
            // Falls back to the built-in clear icon when no right drawable was supplied.
            eraseDrawable = getResources().getDrawable(R.drawable.ic_baseline_clear);
        }
        // Bounds are needed because setCompoundDrawables, unlike the intrinsic-bounds variant,
        // draws with whatever bounds the drawable has.
        eraseDrawable.setBounds(0, 0, eraseDrawable.getIntrinsicWidth(), eraseDrawable.getIntrinsicHeight());
        // Keeps the field tall enough for the icon plus the vertical padding.
        int minHeight = getPaddingTop() + eraseDrawable.getIntrinsicHeight() + getPaddingBottom();
        if (getSuggestedMinimumHeight() < minHeight) {
            setMinimumHeight(minHeight);
        }
    }

    private Drawable getDisplayedDrawable() {
        return getCompoundDrawables()[2];
    }

    public void setClearIconVisible(boolean visible) {
        Drawable[] cd = getCompoundDrawables();
        if (visible != (getDisplayedDrawable() != null)) {
            Drawable displayed = visible ? eraseDrawable : null;
            // Calls the superclass directly, because the override would run initEraseIcon, see an
            // empty right slot and replace a custom icon with the default.
            super.setCompoundDrawables(cd[0], cd[1], displayed, cd[3]);
        }
    }

    public static class TextWatcherAdapter
            implements TextWatcher {
        public final EditText editText;
        public final TextWatcherListener textWatcherListener;

        public interface TextWatcherListener {
            void onTextChanged(EditText editText, String s);
        }

        public TextWatcherAdapter(EditText editText, final TextWatcherListener textWatcherListener) {
            this.editText = editText;
            this.textWatcherListener = textWatcherListener;
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            textWatcherListener.onTextChanged(editText, s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}

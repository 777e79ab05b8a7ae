/*
 * Subclass of the library DraggerView whose three constructors each run clearSingleton right after
 * the superclass constructor. The result is that the superclass's private field named singleton is
 * null on this instance before the view is used.
 */
package com.evdarix.standalone.app.giepresse.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.lang.reflect.Field;

public class DraggerView extends com.github.ppamorim.dragger.DraggerView {

    public DraggerView(Context context) {
        super(context);
        clearSingleton();
    }

    public DraggerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearSingleton();
    }

    public DraggerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clearSingleton();
    }

    /**
     * Reaches the private field through reflection on the superclass, since it is not visible
     * here. If the field is absent or inaccessible, the stack trace is printed and construction
     * carries on.
     */
    public final void clearSingleton() {
        Class<?> draggerViewClass = com.github.ppamorim.dragger.DraggerView.class;
        Field singleton;
        try {
            singleton = draggerViewClass.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(this, null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}

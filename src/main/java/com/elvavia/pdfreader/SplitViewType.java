/*
 * Three constants; getAllTypes returns a new array in declaration order.
 */
package com.elvavia.pdfreader;

public enum SplitViewType {
    ALL, BOOKMARK, BONUS;

    public static SplitViewType[] getAllTypes() {
        return new SplitViewType[]{ALL, BOOKMARK, BONUS};
    }
}

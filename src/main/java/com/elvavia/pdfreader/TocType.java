/*
 * Three constants; getAllTypes returns a new array in declaration order.
 */
package com.elvavia.pdfreader;

public enum TocType {
    NONE, PAGE, JSON;

    public static TocType[] getAllTypes() {
        return new TocType[]{NONE, PAGE, JSON};
    }
}

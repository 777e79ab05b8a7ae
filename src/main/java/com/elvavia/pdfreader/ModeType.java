/*
 * Two enum constants; getAllModes builds a new array holding PDF, then ARTICLE.
 */
package com.elvavia.pdfreader;

public enum ModeType {
    PDF, ARTICLE;

    public static ModeType[] getAllModes() {
        return new ModeType[]{PDF, ARTICLE};
    }
}

/*
 * Fixed names for bookmark storage: the thumbnail folder, the bookmark CSV file and the thumbnail
 * file extension.
 */
package com.elvavia.pdfreader.pdffragment;

public enum BookMarkFile {
    THUMB_FOLDER("bookmark_thumbs"),
    BOOKMARK_CVS_FILE("ElvaviaBookmarksProvider.csv"),
    THUMB_EXT(".jpeg");

    public final String value;

    BookMarkFile(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}

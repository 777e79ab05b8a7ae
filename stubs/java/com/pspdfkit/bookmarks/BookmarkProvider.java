// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.bookmarks;

import androidx.annotation.NonNull;
import java.util.ArrayList;
import java.util.List;

/** The bookmarks of one document, kept with it (the reader saves them itself). */
public class BookmarkProvider {
    private final List<Bookmark> bookmarks = new ArrayList<>();

    /** The live list: the reader clears it before loading its saved bookmarks. */
    @NonNull public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    /** Returns false if an equal bookmark is already there. */
    public boolean addBookmark(@NonNull Bookmark bookmark) {
        if (bookmarks.contains(bookmark)) return false;
        return bookmarks.add(bookmark);
    }

    public boolean removeBookmark(@NonNull Bookmark bookmark) {
        return bookmarks.remove(bookmark);
    }
}

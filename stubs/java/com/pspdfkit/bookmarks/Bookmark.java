// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.bookmarks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Objects;

/** A bookmark of a page; equal to another with the same id, name and page. */
public class Bookmark {
    private final String uuid;
    private final String name;
    private final Integer pageIndex;

    public Bookmark(@NonNull String uuid, @Nullable String name, int pageIndex) {
        this.uuid = uuid;
        this.name = name;
        this.pageIndex = pageIndex;
    }

    @NonNull public String getUuid() {
        return uuid;
    }

    @Nullable public String getName() {
        return name;
    }

    @Nullable public Integer getPageIndex() {
        return pageIndex;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Bookmark)) return false;
        Bookmark other = (Bookmark) o;
        return uuid.equals(other.uuid) && Objects.equals(name, other.name) && Objects.equals(pageIndex, other.pageIndex);
    }

    @Override public int hashCode() {
        return Objects.hash(uuid, name, pageIndex);
    }
}

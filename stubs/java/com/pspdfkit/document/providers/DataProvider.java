// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.document.providers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Gives the bytes of a PDF that is not a plain file (the reader's archives). */
public interface DataProvider {
    long getSize();

    @NonNull String getUid();

    /** Note the order: size first, then offset. */
    @NonNull byte[] read(long size, long offset);

    @Nullable String getTitle();

    void release();
}

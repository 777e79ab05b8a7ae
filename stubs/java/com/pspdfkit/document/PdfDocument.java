// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.bookmarks.BookmarkProvider;
import com.pspdfkit.utils.Size;
import io.reactivex.Single;
import java.util.List;

/**
 * An opened PDF: its pages (size, text, links) as read by PdfDocumentLoader, and its bookmarks.
 * Pages are labelled "1", "2", ... and render as blank bitmaps.
 */
public class PdfDocument {
    private final String uid;
    private final List<Size> pageSizes;
    private final List<String> pageTexts;
    private final List<List<LinkAnnotation>> pageLinks;
    private final BookmarkProvider bookmarkProvider = new BookmarkProvider();

    PdfDocument(String uid, List<Size> pageSizes, List<String> pageTexts, List<List<LinkAnnotation>> pageLinks) {
        this.uid = uid;
        this.pageSizes = pageSizes;
        this.pageTexts = pageTexts;
        this.pageLinks = pageLinks;
    }

    @NonNull public String getUid() {
        return uid;
    }

    public int getPageCount() {
        return pageSizes.size();
    }

    @NonNull public BookmarkProvider getBookmarkProvider() {
        return bookmarkProvider;
    }

    /** The plain label, "1" for page index 0; null for an index out of the document. */
    @Nullable public String getPageLabel(int pageIndex, boolean substituteWithPlainLabel) {
        // Ignores substituteWithPlainLabel and any labels the document defines; the SDK gives
        // defined labels and falls back to the plain number only when asked.
        return pageIndex >= 0 && pageIndex < getPageCount() ? String.valueOf(pageIndex + 1) : null;
    }

    @NonNull public Size getPageSize(int pageIndex) {
        return pageSizes.get(pageIndex);
    }

    /** The text of the page's text operators, in stream order. */
    @NonNull public String getPageText(int pageIndex) {
        return pageTexts.get(pageIndex);
    }

    /** The page's link annotations that lead to an address. */
    @NonNull public List<LinkAnnotation> getPageLinks(int pageIndex) {
        return pageLinks.get(pageIndex);
    }

    /** A white bitmap of the asked size: the stand-in draws no PDF. */
    @NonNull public Single<Bitmap> renderPageToBitmapAsync(@NonNull Context context, int pageIndex, int width, int height) {
        return Single.fromCallable(() -> {
            getPageSize(pageIndex);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            return bitmap;
        });
    }
}

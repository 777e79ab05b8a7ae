// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.listeners;

import android.graphics.PointF;
import android.view.MotionEvent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PdfDocument;

/** Told of a long press on a page. */
public interface OnDocumentLongPressListener {
    boolean onDocumentLongPress(@NonNull PdfDocument document, int pageIndex, @Nullable MotionEvent event,
                                @Nullable PointF pagePosition, @Nullable Annotation longPressedAnnotation);
}

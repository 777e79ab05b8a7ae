// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.ui.drawable;

/** Something drawn over the pages; this stand-in draws nothing. */
public abstract class PdfDrawableProvider {
}

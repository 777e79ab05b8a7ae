// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.document.search;

import com.pspdfkit.datastructures.TextBlock;
import com.pspdfkit.document.PdfDocument;

/** One match of a search: its page, the matched text, and the text around it. */
public class SearchResult {
    public final PdfDocument document;
    public final int pageIndex;
    public final TextBlock textBlock;
    public final String snippet;

    public SearchResult(PdfDocument document, int pageIndex, TextBlock textBlock, String snippet) {
        this.document = document;
        this.pageIndex = pageIndex;
        this.textBlock = textBlock;
        this.snippet = snippet;
    }
}

// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.document.search;

import androidx.annotation.NonNull;
import com.pspdfkit.datastructures.TextBlock;
import com.pspdfkit.document.PdfDocument;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Finds a term in the pages' text, ignoring case: one result for each match, in page order. */
public class TextSearch {
    private static final int SNIPPET_CONTEXT = 30;
    private final PdfDocument document;

    public TextSearch(@NonNull PdfDocument document) {
        this.document = document;
    }

    @NonNull public List<SearchResult> performSearch(@NonNull String searchTerm) {
        List<SearchResult> results = new ArrayList<>();
        String term = searchTerm.trim().toLowerCase(Locale.ROOT);
        if (term.isEmpty()) return results;
        for (int page = 0; page < document.getPageCount(); page++) {
            String text = document.getPageText(page);
            String lower = text.toLowerCase(Locale.ROOT);
            for (int at = lower.indexOf(term); at >= 0; at = lower.indexOf(term, at + term.length())) {
                int end = at + term.length();
                String snippet = text.substring(Math.max(0, at - SNIPPET_CONTEXT), Math.min(text.length(), end + SNIPPET_CONTEXT));
                results.add(new SearchResult(document, page, new TextBlock(page, text.substring(at, end)), snippet));
            }
        }
        return results;
    }
}

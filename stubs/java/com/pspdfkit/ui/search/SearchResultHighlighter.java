// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.ui.search;

import android.content.Context;
import androidx.annotation.NonNull;
import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;
import java.util.ArrayList;
import java.util.List;

/** Holds the search results to highlight on the pages (nothing is drawn). */
public class SearchResultHighlighter extends PdfDrawableProvider {
    private final List<SearchResult> searchResults = new ArrayList<>();

    public SearchResultHighlighter(@NonNull Context context) {
    }

    public void setSearchResults(@NonNull List<SearchResult> results) {
        searchResults.clear();
        searchResults.addAll(results);
    }

    public void clearSearchResults() {
        searchResults.clear();
    }
}

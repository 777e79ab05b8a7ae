// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.ui.search;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.pspdfkit.document.search.SearchResult;

/** Told by the search view of its search; every method does nothing unless overridden. */
public class SimpleSearchResultListener {
    public void onSearchStarted(@NonNull String searchTerm) {
    }

    public void onSearchCleared() {
    }

    public void onSearchResultSelected(@Nullable SearchResult searchResult) {
    }
}

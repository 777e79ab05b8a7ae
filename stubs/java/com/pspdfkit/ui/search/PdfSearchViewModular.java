// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.ui.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.document.search.TextSearch;
import java.util.ArrayList;
import java.util.List;

/**
 * The search view. Its children come from the app's layout "search_view_modular" (the SDK's ids:
 * pspdf__search_edit_text_modular, pspdf__search_progress_modular, pspdf__search_resultlist). Each change of
 * the text searches the document (TextSearch) and lists the results; an empty text clears the search; picking
 * a result tells the listener.
 */
public class PdfSearchViewModular extends LinearLayout {
    private PdfDocument document;
    private SimpleSearchResultListener listener;
    private final List<SearchResult> results = new ArrayList<>();
    private ArrayAdapter<String> resultsAdapter;

    public PdfSearchViewModular(Context context) {
        this(context, null);
    }

    public PdfSearchViewModular(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The progress view stays hidden, and each search runs at once on the UI thread, inside
        // the text change. The SDK's search view instead searches in the background and shows that
        // progress view while the search runs.
        LayoutInflater.from(context).inflate(resource("search_view_modular", "layout"), this, true);
        findViewById(resource("pspdf__search_progress_modular", "id")).setVisibility(GONE);
        resultsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(resource("pspdf__search_resultlist", "id"));
        list.setAdapter(resultsAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) listener.onSearchResultSelected(results.get(position));
        });
        editText().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
    }

    private int resource(String name, String type) {
        return getResources().getIdentifier(name, type, getContext().getPackageName());
    }

    private EditText editText() {
        return findViewById(resource("pspdf__search_edit_text_modular", "id"));
    }

    public void setDocument(@NonNull PdfDocument document, @NonNull PdfConfiguration configuration) {
        this.document = document;
    }

    public void setSearchViewListener(@Nullable SimpleSearchResultListener listener) {
        this.listener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
        editText().requestFocus();
    }

    private void search(String term) {
        results.clear();
        resultsAdapter.clear();
        if (term.trim().isEmpty()) {
            if (listener != null) listener.onSearchCleared();
            return;
        }
        if (listener != null) listener.onSearchStarted(term);
        if (document == null) return;
        results.addAll(new TextSearch(document).performSearch(term));
        for (SearchResult result : results) {
            resultsAdapter.add(document.getPageLabel(result.pageIndex, true) + "  " + result.snippet.replace('\n', ' '));
        }
    }
}

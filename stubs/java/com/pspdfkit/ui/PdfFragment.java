// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import com.pspdfkit.PSPDFKit;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.actions.UriAction;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;
import com.pspdfkit.document.providers.DataProvider;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.OnDocumentLongPressListener;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows the current page of a document as text (its label, its number of the page count, its links) and goes
 * to a page. The document is opened on the main looper after onCreate; then the analytics event
 * "load_document" is sent and the listeners' onDocumentLoaded called. Each page change calls onPageChanged and
 * sends "change_page". In double layout (DOUBLE, or AUTO in landscape) pages show by pairs, the first alone.
 */
public class PdfFragment extends Fragment {
    private static final String STATE_PAGE_INDEX = "pageIndex";

    private Uri documentUri;
    private DataProvider dataProvider;
    private String password;
    private PdfConfiguration configuration = new PdfConfiguration.Builder().build();
    private PdfDocument document;
    private int pageIndex;
    private Integer pendingPageIndex;
    private boolean destroyed;
    private final List<DocumentListener> documentListeners = new CopyOnWriteArrayList<>();
    private final List<PdfDrawableProvider> drawableProviders = new ArrayList<>();
    private OnDocumentLongPressListener documentLongPressListener;
    private TextView pageView;
    private LinearLayout linksView;

    @NonNull public static PdfFragment newInstance(@NonNull Uri documentUri, @NonNull PdfConfiguration configuration) {
        PdfFragment fragment = new PdfFragment();
        fragment.documentUri = documentUri;
        fragment.configuration = configuration;
        return fragment;
    }

    /** The password is kept but not used: encrypted content is not read. */
    @NonNull public static PdfFragment newInstance(@NonNull DataProvider dataProvider, @Nullable String password,
                                                   @NonNull PdfConfiguration configuration) {
        PdfFragment fragment = new PdfFragment();
        fragment.dataProvider = dataProvider;
        fragment.password = password;
        fragment.configuration = configuration;
        return fragment;
    }

    @NonNull public static PdfFragment newInstance(@NonNull PdfDocument document, @NonNull PdfConfiguration configuration) {
        PdfFragment fragment = new PdfFragment();
        fragment.document = document;
        fragment.configuration = configuration;
        return fragment;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler(Looper.getMainLooper()).post(this::loadDocument);
    }

    private void loadDocument() {
        if (destroyed || getContext() == null) return;
        PdfDocument loaded = document;
        try {
            if (loaded == null && dataProvider != null) loaded = PdfDocumentLoader.openDocument(getContext(), dataProvider);
            else if (loaded == null && documentUri != null) loaded = PdfDocumentLoader.openDocument(getContext(), documentUri);
        } catch (IOException e) {
            for (DocumentListener listener : documentListeners) listener.onDocumentLoadFailed(e);
            return;
        }
        if (loaded == null) return;
        document = loaded;
        // The reader's analytics client reads its first-load flag before the reader's listener clears it:
        // the event goes out before the listeners are called.
        PSPDFKit.sendAnalyticsEvent("load_document", null);
        onDocumentLoaded(loaded);
    }

    /** Takes the document as loaded: goes to the page asked for by setState, shows it, tells the listeners. */
    public void onDocumentLoaded(@NonNull PdfDocument document) {
        this.document = document;
        if (pendingPageIndex != null) {
            pageIndex = pendingPageIndex;
            pendingPageIndex = null;
        }
        pageIndex = Math.max(0, Math.min(pageIndex, document.getPageCount() - 1));
        showPage();
        for (DocumentListener listener : documentListeners) listener.onDocumentLoaded(document);
    }

    @Nullable public PdfDocument getDocument() {
        return document;
    }

    @NonNull public PdfConfiguration getConfiguration() {
        return configuration;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageCount() {
        return document == null ? 0 : document.getPageCount();
    }

    /** An index out of the document, or asked before it is loaded, is ignored. */
    public void setPageIndex(int pageIndex, boolean animated) {
        // animated is ignored and the text switches at once, whereas the SDK can animate the page
        // change.
        if (document == null || pageIndex < 0 || pageIndex >= document.getPageCount() || pageIndex == this.pageIndex) return;
        this.pageIndex = pageIndex;
        showPage();
        for (DocumentListener listener : documentListeners) listener.onPageChanged(document, pageIndex);
        Bundle extras = new Bundle();
        extras.putInt("page_index", pageIndex);
        PSPDFKit.sendAnalyticsEvent("change_page", extras);
    }

    /** The other page of the pair that shows pageIndex in double layout, or -1. */
    public int getSiblingPageIndex(int pageIndex) {
        if (document == null || !isDoublePage()) return -1;
        int first = configuration.isFirstPageAlwaysSingle() ? 1 : 0;
        if (pageIndex < first) return -1;
        int sibling = (pageIndex - first) % 2 == 0 ? pageIndex + 1 : pageIndex - 1;
        return sibling < document.getPageCount() ? sibling : -1;
    }

    @NonNull public List<Integer> getVisiblePages() {
        if (document == null) return Collections.emptyList();
        int sibling = getSiblingPageIndex(pageIndex);
        if (sibling < 0) return Collections.singletonList(pageIndex);
        return Arrays.asList(Math.min(pageIndex, sibling), Math.max(pageIndex, sibling));
    }

    /** Pages are not zoomed. */
    public float getZoomScale(int pageIndex) {
        // Always 1 here, unlike the SDK, which returns the page's current zoom scale.
        return 1f;
    }

    /** The current page, for setState on another fragment of the same document. */
    @NonNull public Bundle getState() {
        Bundle state = new Bundle();
        state.putInt(STATE_PAGE_INDEX, pageIndex);
        return state;
    }

    /** Goes to the saved page without telling the listeners (or once the document is loaded). */
    public void setState(@Nullable Bundle state) {
        if (state == null || !state.containsKey(STATE_PAGE_INDEX)) return;
        if (document == null) {
            pendingPageIndex = state.getInt(STATE_PAGE_INDEX);
        } else {
            pageIndex = Math.max(0, Math.min(state.getInt(STATE_PAGE_INDEX), document.getPageCount() - 1));
            showPage();
        }
    }

    public void addDocumentListener(@NonNull DocumentListener listener) {
        if (!documentListeners.contains(listener)) documentListeners.add(listener);
    }

    public void removeDocumentListener(@NonNull DocumentListener listener) {
        documentListeners.remove(listener);
    }

    /** Providers are kept; nothing is drawn. */
    public void addDrawableProvider(@NonNull PdfDrawableProvider provider) {
        if (!drawableProviders.contains(provider)) drawableProviders.add(provider);
    }

    public void removeDrawableProvider(@NonNull PdfDrawableProvider provider) {
        drawableProviders.remove(provider);
    }

    public void setOnDocumentLongPressListener(@Nullable OnDocumentLongPressListener listener) {
        documentLongPressListener = listener;
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(configuration.isInvertColors() ? Color.BLACK : Color.WHITE);
        pageView = new TextView(inflater.getContext());
        pageView.setGravity(Gravity.CENTER);
        pageView.setTextColor(configuration.isInvertColors() ? Color.WHITE : Color.BLACK);
        // Taps and long presses pass no MotionEvent or page position, which the SDK fills in for a
        // touch on a page.
        pageView.setOnClickListener(v -> click(null));
        pageView.setOnLongClickListener(v -> document != null && documentLongPressListener != null
            && documentLongPressListener.onDocumentLongPress(document, pageIndex, null, null, null));
        linksView = new LinearLayout(inflater.getContext());
        linksView.setOrientation(LinearLayout.VERTICAL);
        root.addView(pageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(linksView);
        showPage();
        return root;
    }

    @Override public void onDestroyView() {
        pageView = null;
        linksView = null;
        super.onDestroyView();
    }

    @Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showPage();
    }

    @Override public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private boolean isDoublePage() {
        PageLayoutMode mode = configuration.getLayoutMode();
        return mode == PageLayoutMode.DOUBLE || (mode == PageLayoutMode.AUTO && isAdded()
            && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /** Page labels of the visible pages ("2-3"), then the page number of the count; the pages' links below. */
    private void showPage() {
        if (pageView == null || document == null) return;
        List<String> labels = new ArrayList<>();
        linksView.removeAllViews();
        for (int page : getVisiblePages()) {
            labels.add(document.getPageLabel(page, true));
            for (LinkAnnotation link : document.getPageLinks(page)) {
                TextView linkView = new TextView(linksView.getContext());
                linkView.setText(((UriAction) link.getAction()).getUri());
                linkView.setTextColor(Color.BLUE);
                linkView.setOnClickListener(v -> click(link));
                linksView.addView(linkView);
            }
        }
        pageView.setText(String.join("-", labels) + "\n" + (pageIndex + 1) + " / " + document.getPageCount());
    }

    /** Tells the listeners of a tap; a link that none of them takes is opened. */
    private void click(@Nullable Annotation annotation) {
        if (document == null) return;
        int page = annotation != null ? annotation.getPageIndex() : pageIndex;
        for (DocumentListener listener : documentListeners) {
            if (listener.onPageClick(document, page, null, null, annotation)) return;
        }
        if (annotation instanceof LinkAnnotation) {
            String uri = ((UriAction) ((LinkAnnotation) annotation).getAction()).getUri();
            if (uri != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
    }
}

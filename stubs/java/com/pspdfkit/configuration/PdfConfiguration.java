// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.configuration;

import androidx.annotation.NonNull;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;

/** How a PdfFragment shows its document, as set through the Builder. */
public class PdfConfiguration {
    private final PageScrollDirection scrollDirection;
    private final PageLayoutMode layoutMode;
    private final boolean invertColors;
    private final PageScrollMode scrollMode;
    private final PageFitMode fitMode;
    private final boolean copyPasteEnabled;
    private final boolean automaticallyGenerateLinks;
    private final boolean annotationEditingEnabled;
    private final boolean formEditingEnabled;
    private final boolean annotationRotationEnabled;
    private final boolean textSelectionEnabled;
    private final boolean firstPageAlwaysSingle;
    private final boolean autosaveEnabled;
    private final boolean restoreLastViewedPage;
    private final boolean scrollOnEdgeTapEnabled;
    private final int pagePadding;

    /**
     * Every Builder setting is copied, but only invertColors, layoutMode and firstPageAlwaysSingle
     * can be read back in this stub; the real PdfConfiguration also has getters for the others,
     * such as getScrollDirection and getScrollMode.
     */
    private PdfConfiguration(Builder b) {
        scrollDirection = b.scrollDirection;
        layoutMode = b.layoutMode;
        invertColors = b.invertColors;
        scrollMode = b.scrollMode;
        fitMode = b.fitMode;
        copyPasteEnabled = b.copyPasteEnabled;
        automaticallyGenerateLinks = b.automaticallyGenerateLinks;
        annotationEditingEnabled = b.annotationEditingEnabled;
        formEditingEnabled = b.formEditingEnabled;
        annotationRotationEnabled = b.annotationRotationEnabled;
        textSelectionEnabled = b.textSelectionEnabled;
        firstPageAlwaysSingle = b.firstPageAlwaysSingle;
        autosaveEnabled = b.autosaveEnabled;
        restoreLastViewedPage = b.restoreLastViewedPage;
        scrollOnEdgeTapEnabled = b.scrollOnEdgeTapEnabled;
        pagePadding = b.pagePadding;
    }

    public boolean isInvertColors() {
        return invertColors;
    }

    @NonNull public PageLayoutMode getLayoutMode() {
        return layoutMode;
    }

    public boolean isFirstPageAlwaysSingle() {
        return firstPageAlwaysSingle;
    }

    public static class Builder {
        private PageScrollDirection scrollDirection = PageScrollDirection.HORIZONTAL;
        private PageLayoutMode layoutMode = PageLayoutMode.AUTO;
        private boolean invertColors;
        private PageScrollMode scrollMode = PageScrollMode.PER_PAGE;
        private PageFitMode fitMode = PageFitMode.FIT_TO_SCREEN;
        private boolean copyPasteEnabled = true;
        private boolean automaticallyGenerateLinks;
        private boolean annotationEditingEnabled = true;
        private boolean formEditingEnabled = true;
        private boolean annotationRotationEnabled = true;
        private boolean textSelectionEnabled = true;
        private boolean firstPageAlwaysSingle = true;
        private boolean autosaveEnabled = true;
        private boolean restoreLastViewedPage = true;
        private boolean scrollOnEdgeTapEnabled = true;
        private int pagePadding;

        public Builder scrollDirection(@NonNull PageScrollDirection value) { scrollDirection = value; return this; }
        public Builder layoutMode(@NonNull PageLayoutMode value) { layoutMode = value; return this; }
        public Builder invertColors(boolean value) { invertColors = value; return this; }
        public Builder scrollMode(@NonNull PageScrollMode value) { scrollMode = value; return this; }
        public Builder fitMode(@NonNull PageFitMode value) { fitMode = value; return this; }
        public Builder disableCopyPaste() { copyPasteEnabled = false; return this; }
        public Builder automaticallyGenerateLinks(boolean value) { automaticallyGenerateLinks = value; return this; }
        public Builder disableAnnotationEditing() { annotationEditingEnabled = false; return this; }
        public Builder disableFormEditing() { formEditingEnabled = false; return this; }
        public Builder disableAnnotationRotation() { annotationRotationEnabled = false; return this; }
        public Builder textSelectionEnabled(boolean value) { textSelectionEnabled = value; return this; }
        public Builder firstPageAlwaysSingle(boolean value) { firstPageAlwaysSingle = value; return this; }
        public Builder autosaveEnabled(boolean value) { autosaveEnabled = value; return this; }
        public Builder restoreLastViewedPage(boolean value) { restoreLastViewedPage = value; return this; }
        public Builder scrollOnEdgeTapEnabled(boolean value) { scrollOnEdgeTapEnabled = value; return this; }
        public Builder pagePadding(int value) { pagePadding = value; return this; }

        @NonNull public PdfConfiguration build() {
            return new PdfConfiguration(this);
        }
    }
}

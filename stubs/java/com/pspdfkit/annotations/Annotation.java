// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.annotations;

/** An annotation of a page. */
public abstract class Annotation {
    private final int pageIndex;

    protected Annotation(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}

// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.datastructures;

/** A piece of a page's text. */
public class TextBlock {
    public final int pageIndex;
    public final String text;

    public TextBlock(int pageIndex, String text) {
        this.pageIndex = pageIndex;
        this.text = text;
    }
}

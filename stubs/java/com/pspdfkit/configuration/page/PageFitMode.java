// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.configuration.page;

/** How a page fits the view. */
public enum PageFitMode {
    FIT_TO_SCREEN, FIT_TO_WIDTH
}

// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.configuration.page;

/** Names are saved in the reader's preferences: keep them as they are. */
public enum PageScrollDirection {
    HORIZONTAL, VERTICAL
}

// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.annotations.actions;

public enum ActionType {
    /**
     * Only URI here; the SDK's ActionType also has GOTO and other kinds.
     */
    URI
}

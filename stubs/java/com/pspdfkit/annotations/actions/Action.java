// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.annotations.actions;

/** What a link does when tapped. */
public abstract class Action {
    public abstract ActionType getType();
}

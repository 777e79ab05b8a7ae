// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.annotations;

import androidx.annotation.Nullable;
import com.pspdfkit.annotations.actions.Action;

/** A link annotation (/Subtype /Link) and its action. */
public class LinkAnnotation extends Annotation {
    private final Action action;

    public LinkAnnotation(int pageIndex, @Nullable Action action) {
        super(pageIndex);
        this.action = action;
    }

    @Nullable public Action getAction() {
        return action;
    }
}

// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.annotations.actions;

import androidx.annotation.Nullable;

/** A link to an address (the /URI of a link annotation). */
public class UriAction extends Action {
    private final String uri;

    public UriAction(@Nullable String uri) {
        this.uri = uri;
    }

    @Override public ActionType getType() {
        return ActionType.URI;
    }

    @Nullable public String getUri() {
        return uri;
    }
}

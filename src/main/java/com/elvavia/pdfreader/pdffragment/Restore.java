/*
 * Process-wide flag for restoring the last viewed page, true by default; the accessors on the
 * singleton read and write the static field directly.
 */
package com.elvavia.pdfreader.pdffragment;

public final class Restore {
    public static final Restore instance = new Restore();
    public static boolean restoreLastViewedPage = true;

    public final boolean getRestoreLastViewedPage$pdfreader_release() {
        return restoreLastViewedPage;
    }

    public final void setRestoreLastViewedPage$pdfreader_release(boolean restoreLastViewedPage) {
        Restore.restoreLastViewedPage = restoreLastViewedPage;
    }
}

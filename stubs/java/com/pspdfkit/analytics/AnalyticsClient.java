// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit.analytics;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Receives the SDK's analytics events ("load_document", "change_page"), see PSPDFKit.addAnalyticsClient. */
public interface AnalyticsClient {
    void onEvent(@NonNull String event, @Nullable Bundle extras);
}

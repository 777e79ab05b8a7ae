// Stand-in for the commercial PDF SDK (com.pspdfkit), written from the reader's calls: it draws no PDF.
package com.pspdfkit;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.pspdfkit.analytics.AnalyticsClient;
import java.util.concurrent.CopyOnWriteArrayList;

/** The SDK's entry point: here only the registry of analytics clients. Events go to the clients, nowhere else. */
public final class PSPDFKit {
    private static final CopyOnWriteArrayList<AnalyticsClient> analyticsClients = new CopyOnWriteArrayList<>();

    private PSPDFKit() {
    }

    /** Returns false if the client was already registered. */
    public static boolean addAnalyticsClient(@NonNull AnalyticsClient client) {
        return analyticsClients.addIfAbsent(client);
    }

    /** Returns false if the client was not registered. */
    public static boolean removeAnalyticsClient(@NonNull AnalyticsClient client) {
        return analyticsClients.remove(client);
    }

    /** Used by the stand-in's fragment to send its events to every registered client. */
    public static void sendAnalyticsEvent(@NonNull String event, @Nullable Bundle extras) {
        for (AnalyticsClient client : analyticsClients) {
            client.onEvent(event, extras);
        }
    }
}

/*
 * Stateless RxJava Function, shared through INSTANCE, that passes each value to
 * PdfDocumentLoader's openDocumentAsync helper and then returns that same value unchanged.
 */
package com.pspdfkit.document;

import com.pspdfkit.internal.bc;

import io.reactivex.functions.Function;

public final class OpenPdfDocumentAsyncFunction implements Function<bc, bc> {
  public static final OpenPdfDocumentAsyncFunction INSTANCE = new OpenPdfDocumentAsyncFunction();

  @Override public final bc apply(final bc document) throws Exception {
    PdfDocumentLoader._lambda$openDocumentAsync$0(document);
    return document;
  }
}

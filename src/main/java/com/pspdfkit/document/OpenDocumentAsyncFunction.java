/*
 * Stateless RxJava Function, shared through INSTANCE, that passes each value to
 * ImageDocumentLoader's openDocumentAsync helper and then returns that same value unchanged.
 */
package com.pspdfkit.document;

import com.pspdfkit.internal.ac;

import io.reactivex.functions.Function;

public final class OpenDocumentAsyncFunction implements Function<ac, ac> {
  public static final OpenDocumentAsyncFunction INSTANCE = new OpenDocumentAsyncFunction();

  @Override public final ac apply(final ac document) throws Exception {
    ImageDocumentLoader._lambda$openDocumentAsync$1(document);
    return document;
  }
}

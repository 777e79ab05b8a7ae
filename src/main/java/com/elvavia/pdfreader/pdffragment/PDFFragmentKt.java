/*
 * Final class with no members, so it holds no state or behavior.
 */
package com.elvavia.pdfreader.pdffragment;

public final class PDFFragmentKt {}

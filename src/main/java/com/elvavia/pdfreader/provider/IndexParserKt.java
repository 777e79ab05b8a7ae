/*
 * Parses a float, returning 0 for an empty string; other unparseable text still throws.
 */
package com.elvavia.pdfreader.provider;

public final class IndexParserKt {
    public static final float parseFloatOrZero(final String s) {
        return s.length() > 0 ? Float.parseFloat(s) : 0.0F;
    }
}

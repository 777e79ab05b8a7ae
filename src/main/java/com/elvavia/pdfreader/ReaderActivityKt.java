package com.elvavia.pdfreader;

public final class ReaderActivityKt {

    /**
     * Convertis les pages de base 1 en base 0
     */
    public static final int toBase0(int page) {
        // Example: page 1 becomes index 0.
        return page - 1;
    }

    /**
     * Convertis les pages de base 0 en base 1
     */
    public static final int toBase1(int page) {
        // Example: index 0 becomes page 1.
        return page + 1;
    }
}

package com.elvavia.pdfreader

/** Page numbers as the reader's Kotlin code calls them: 1-based page to 0-based index and back (ReaderActivityKt). */
fun Int.toBase0(): Int = ReaderActivityKt.toBase0(this)

/**
 * The inverse of toBase0, so index 0 goes back to page 1.
 */
fun Int.toBase1(): Int = ReaderActivityKt.toBase1(this)

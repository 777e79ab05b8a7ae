package com.evdarix.standalone.app.giepresse.recycler

import androidx.core.graphics.drawable.RoundedBitmapDrawable

/**
 * Pairs a rounded bitmap with its grid row and column.
 */
class IndexedBitmap(val roundedBitmap: RoundedBitmapDrawable, val row: Int, val column: Int)

/*
 * Helpers for ReaderState: a list comparison by membership and the current device orientation
 * label.
 */
package com.elvavia.pdfreader

import android.content.res.Configuration
import android.content.res.Resources

fun List<Any?>.deepEquals(other: List<Any?>): Boolean {
    // Only membership is compared, so [1,1,2] equals [2,1].
    return this.containsAll(other) && other.containsAll(this)

}

internal fun deviceOrientation(): String {
    return if (Resources.getSystem().configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        "portrait"
    } else {
        "paysage"
    }
}

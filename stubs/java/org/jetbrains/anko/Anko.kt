// Replacement for the two Anko helpers the code calls (org.jetbrains.anko:anko-commons, not served): dip and runOnUiThread.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper

/** [value] density-independent pixels in pixels of this context's screen. */
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

fun Context.dip(value: Int): Int = dip(value.toFloat())

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [f] on the main thread: at once if already there, otherwise posted to it. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() === Looper.getMainLooper()) f() else mainHandler.post { f() }
}

/*
 * Both functions have empty bodies, so calling either one does nothing.
 */
package com.evdarix.standalone.app.giepresse.ext

import android.content.Context

@Suppress("FunctionName")
fun configureLeakCanary() {
}

@Suppress("FunctionName")
fun startLeakCanaryActivity(context: Context) {
}

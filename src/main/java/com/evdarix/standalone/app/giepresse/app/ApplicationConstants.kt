/*
 * Reads the form-factor, orientation and resolution flags from boolean resources once, at
 * construction. It also works out a memory flag from the heap limit and a graphics flag from
 * screen density, and the density flag picks the bitmap pixel format.
 */
package com.evdarix.standalone.app.giepresse.app

import android.content.res.Resources
import android.graphics.Bitmap

import fr.epresse.android.R

class ApplicationConstants(resources: Resources) {
    @JvmField
    val isSmartphone: Boolean

    val isPhablet: Boolean

    val isTablet: Boolean

    val isLandscape: Boolean

    val isHighResolution: Boolean

    @JvmField
    val isLowMemoryDevice: Boolean

    @JvmField
    val isLowGraphicDevice: Boolean

    val bitmapConfig: Bitmap.Config

    init {
        this.isSmartphone = resources.getBoolean(R.bool.isSmartphone)
        this.isPhablet = resources.getBoolean(R.bool.isPhablet)
        this.isTablet = resources.getBoolean(R.bool.isTablet)
        this.isLandscape = resources.getBoolean(R.bool.isLandscape)
        this.isHighResolution = resources.getBoolean(R.bool.isHighResolution)

        // maxMemory is in bytes, so dividing twice gives MiB; a heap limit of exactly 256 MiB
        // still counts as low memory.
        this.isLowMemoryDevice = Runtime.getRuntime().maxMemory() / 1024 / 1024 <= 256
        this.isLowGraphicDevice = resources.displayMetrics.density <= 2.0f

        this.bitmapConfig = if (this.isLowGraphicDevice) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888
    }
}

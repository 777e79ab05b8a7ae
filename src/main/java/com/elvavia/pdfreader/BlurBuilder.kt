package com.elvavia.pdfreader

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * The blurred backdrop of the contents screen: a snapshot of the screen (or the given bitmap), shrunk to an
 * eighth and stretched back with filtering, shown in the layout's "blur" image behind the contents.
 */
object BlurBuilder {
    private const val SCALE = 8

    fun applyTransitionBlur(activity: Activity, root: ConstraintLayout, source: Bitmap?) {
        val target = root.findViewById<ImageView>(R.id.blur) ?: return
        val snapshot = source ?: snapshot(activity.window.decorView.rootView) ?: return
        // Shrinking to an eighth and stretching back with filtering is what blurs; a 1080x1920
        // snapshot goes to 135x240 and back. The maxOf(1, …) keeps a side under 8 px from becoming
        // 0.
        val small = Bitmap.createScaledBitmap(snapshot, maxOf(1, snapshot.width / SCALE), maxOf(1, snapshot.height / SCALE), true)
        target.setImageBitmap(Bitmap.createScaledBitmap(small, snapshot.width, snapshot.height, true))
    }

    private fun snapshot(view: android.view.View): Bitmap? {
        // A view not laid out yet has no size, so there is no snapshot and no blur.
        if (view.width <= 0 || view.height <= 0) return null
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}

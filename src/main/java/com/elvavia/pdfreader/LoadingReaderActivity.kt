/*
 * Shows a full-screen loading screen with two spinning circle images, then closes itself with a
 * fade after a fixed pause. onCreate sets up the layout, the cutout mode, the hidden status bar
 * and the animations, and onStart schedules the timed finish. Back presses are ignored, so the
 * pause cannot be cut short.
 */
package com.elvavia.pdfreader

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.elvavia.pdfreader.extension.justHideStatusBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoadingReaderActivity: AppCompatActivity() {

    val twoThousand = 2000.toLong()
    val fivehundred = 500.toLong()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading_reader)

        // Short-edge cutout mode exists only from API 28 on, so older versions keep the default
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        justHideStatusBar(window)

        val rotateAnimationOne = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely)
        val rotateAnimationtwo = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely2)
        findViewById<ImageView>(R.id.circle1).startAnimation(rotateAnimationOne)
        findViewById<ImageView>(R.id.circle2).startAnimation(rotateAnimationtwo)
    }

    override fun onStart() {
        super.onStart()
        GlobalScope.launch(Dispatchers.Main) {
            // Waits 2000 + 500 = 2500 ms on the main dispatcher, because the transition and finish
            // calls act on the activity's window.
            delay(twoThousand + fivehundred)
            overridePendingTransition(R.anim.no_animation, R.anim.fade_out)
            finishAfterTransition()
        }
    }

    override fun onBackPressed() {
        // disable
    }
}

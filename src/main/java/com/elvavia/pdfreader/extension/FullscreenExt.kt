/*
 * Makes an activity's window draw behind the system bars and sizes its top views to match, with
 * each call split between API 30 and later (WindowInsets, Insets) and older releases
 * (systemUiVisibility flags, Rect). newInsets returns the system-bar insets typed as Any, and
 * every consumer casts it back under the same SDK check, so those checks must stay in step.
 * setUpWindowInsetsListener passes each insets pass through dispatchInsetsDelayed to a callback
 * that can then call resizeTopBar or resizeShadowBar.
 */
package com.elvavia.pdfreader.extension

import android.app.Activity
import android.graphics.Insets
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.elvavia.pdfreader.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sets the top container's height to the top inset plus the toolbar's height, plus the segment
 * control's height when that view exists. For example, an inset of 24, a toolbar of 56 and a
 * segment of 40 give 120, or 80 without the segment. It then copies the left and right insets into
 * the toolbar's margins.
 */
fun resizeTopBar(activity: Activity, insets: WindowInsets) {
    val toolBar = activity.findViewById<Toolbar>(R.id.toolBar)
    (toolBar.layoutParams as ConstraintLayout.LayoutParams).let { toolBarConstraintLayout ->
        val barInsets = newInsets(insets)
        activity.findViewById<ConstraintLayout>(R.id.top_container).let { topContainer ->
            activity.findViewById<ConstraintLayout>(R.id.segmentControlContainer)?.let { segmentControlContainer ->
                (topContainer.layoutParams).let { topContainerLType ->
                    val topContainerHeight: Int
                    val toolBarHeight: Int
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        topContainerHeight = (barInsets as Insets).top
                        // This is the declared height, so the sum only holds when the toolbar has
                        // a fixed size; MATCH_PARENT or WRAP_CONTENT would add -1 or -2.
                        toolBarHeight = toolBar.layoutParams.height
                        topContainerLType.height =
                            topContainerHeight + toolBarHeight + segmentControlContainer.height
                    } else {
                        topContainerHeight = (barInsets as Rect).top
                        toolBarHeight = toolBar.layoutParams.height
                        topContainerLType.height =
                            topContainerHeight + toolBarHeight + segmentControlContainer.height
                    }
                }
            } ?: run {
                (topContainer.layoutParams).let { topContainerLType ->
                    val topContainerHeight: Int
                    val toolBarHeight: Int
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        topContainerHeight = (barInsets as Insets).top
                        toolBarHeight = toolBar.layoutParams.height
                        topContainerLType.height = topContainerHeight + toolBarHeight
                    } else {
                        topContainerHeight = (barInsets as Rect).top
                        toolBarHeight = toolBar.layoutParams.height
                        topContainerLType.height = topContainerHeight + toolBarHeight
                    }
                }
            }
        }
        // Reassigning the params makes the toolbar lay out again with its new side margins.
        toolBar.layoutParams = setMargins(barInsets, toolBarConstraintLayout)
    }
}

/**
 * Gives the shadow container the top inset plus the toolbar height, the same height as the top
 * container without a segment control.
 */
fun resizeShadowBar(activity: Activity, insets: WindowInsets) {
    activity.findViewById<Toolbar>(R.id.toolBar).let { toolBar ->
        newInsets(insets).let { barInsets ->
            activity.findViewById<ConstraintLayout>(R.id.shadow_container).let { shadowView ->
                (shadowView.layoutParams).let { layoutType ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        layoutType.height =
                            (barInsets as Insets).top + toolBar.layoutParams.height
                    } else {
                        layoutType.height =
                            (barInsets as Rect).top + toolBar.layoutParams.height
                    }
                }
            }
        }
    }
}

/**
 * insets must come from newInsets on the same device, or the cast throws ClassCastException. Top
 * and bottom margins are overwritten with 0, and the same params object is returned, now changed.
 */
fun setMargins(insets: Any, params: ConstraintLayout.LayoutParams): ConstraintLayout.LayoutParams {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        (insets as Insets).run {
            params.setMargins(left, 0, right, 0)
        }
    else
        (insets as Rect).run {
            params.setMargins(left, 0, right, 0)
        }
    return params
}

fun justHideStatusBar(window: Window) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
    } else {
        // Replaces the whole flag set, so any other visibility flags are cleared.
        window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        )
    }
}

/**
 * true shows the system bars and false hides them. On API 30 and later the decor no longer fits
 * system windows, which is why the resize functions add the top inset themselves, and hidden bars
 * come back briefly on a swipe.
 */
fun setUISystemBarStyle(barStyleType: Boolean, window: Window) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.setDecorFitsSystemWindows(false)
        window.insetsController?.let {
            if (barStyleType)
                it.show(WindowInsets.Type.systemBars())
            else
                it.hide(WindowInsets.Type.systemBars())

            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    } else {
        window.decorView.systemUiVisibility = if (barStyleType) {
            // 0 clears every flag and shows the bars; the other branch uses sticky immersive mode.
            0
        } else
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }
}

/**
 * Both branches carry the left, top, right and bottom system-bar insets.
 */
fun newInsets(insets: WindowInsets): Any {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        insets.getInsets(WindowInsets.Type.systemBars())
    } else {
        Rect(
            insets.systemWindowInsetLeft,
            insets.systemWindowInsetTop,
            insets.systemWindowInsetRight,
            insets.systemWindowInsetBottom
        )
    }
}

fun setUpWindowInsetsListener(rootView: View, closure: (insets: WindowInsets) -> Unit) {
    // This replaces any earlier listener on rootView.
    rootView.setOnApplyWindowInsetsListener { v, windowInsets ->
        dispatchInsetsDelayed(closure, v, windowInsets)
    }
}

fun dispatchInsetsDelayed(closure: (insets: WindowInsets) -> Unit, view: View, insets: WindowInsets): WindowInsets {
    // Deliver the insets after a short delay so the final values are used
    GlobalScope.launch(Dispatchers.Main) {
        delay(100L)
        closure(insets)
    }
    // The insets go back unchanged, so the view's children still receive them.
    return insets
}

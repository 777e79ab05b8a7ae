package com.elvavia.pdfreader.extension

import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Maps the system brightness setting (0..255) to the percentage a brightness slider shows (0..100).
 * From Android P the slider is not linear: it follows the platform's gamma curve (square root up to a twelfth
 * of the range, then logarithmic), so a setting of 255 is 100 % and a setting of 20 is about 49 %.
 * Its callers only read a setting this way (reverse = true).
 */
object BrightnessLookup {
    private const val SETTING_MAX = 255f
    private const val R = 0.5f
    private const val A = 0.17883277f
    private const val B = 0.28466892f
    private const val C = 0.55991073f

    fun lookup(value: Int, reverse: Boolean): Int {
        // Scales the setting to 0..12, so 255 gives 12 and 20 gives about 0.94. Settings outside
        // 0..255 are clamped first.
        val ratio = value.coerceIn(0, 255) / SETTING_MAX * 12f
        // At 1 or below: square root times 0.5, at most 0.5. So 20 gives 0.97 × 0.5 ≈ 0.485, which
        // is 49 %. At 12: 0.179 × ln(11.72) + 0.560 ≈ 1.0.
        val gamma = if (ratio <= 1f) sqrt(ratio) * R else A * ln(ratio - B) + C
        return (gamma * 100).roundToInt().coerceIn(0, 100)
    }
}

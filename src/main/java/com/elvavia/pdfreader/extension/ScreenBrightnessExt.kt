/*
 * Reads the system screen brightness setting as a percentage and sets brightness for a single
 * window. On Android P and later the raw setting is mapped through BrightnessLookup in reverse;
 * earlier versions scale it linearly from 0–255 to 0–100. getMaxBrightness looks up the
 * PowerManager field BRIGHTNESS_ON by reflection and falls back to the given default.
 */
package com.elvavia.pdfreader.extension

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.Window
import kotlin.math.round

/**
 * Settings.System.getInt without a default throws SettingNotFoundException when the setting is
 * missing. Negative readings are clamped to 0.
 */
private fun getSystemBrightness(context : Context): Int {
    val brightness = Settings.System.getInt(context.contentResolver,
        Settings.System.SCREEN_BRIGHTNESS)
    getMaxBrightness(context, 255)
    return if (brightness < 0) 0 else brightness
}

fun currentScreenBrightness(context : Context): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        BrightnessLookup.lookup(
            getSystemBrightness(context),
            reverse = true)
    }
    else {
        // A raw value of 128 gives 128/255*100 ≈ 50.2, which rounds to 50.
        round(getSystemBrightness(context).toDouble()/255*100).toInt()
    }
}

fun changeScreenBrightness(window : Window, brightness : Float) {
    // The attributes are reassigned so the window applies the change. The value is clamped to
    // 0..1, so 1.4f becomes 1.0f.
    window.attributes = window.attributes.apply { screenBrightness = brightness.coerceIn(0f, 1f) }
}

fun getMaxBrightness(context: Context, defaultBrightness : Int): Int {

    var brightness = defaultBrightness
    val manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    // Scans the fields declared on the runtime PowerManager class. If the field is absent or
    // cannot be read, the default is returned.
    for (field in manager.javaClass.declaredFields) {

        if (field.name == "BRIGHTNESS_ON") {
            field.isAccessible = true
            try {
                brightness = field.getInt(manager)
            } catch (_: IllegalAccessException) { }

            break
        }
    }
    return brightness
}

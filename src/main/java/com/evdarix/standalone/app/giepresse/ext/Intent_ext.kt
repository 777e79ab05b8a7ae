package com.evdarix.standalone.app.giepresse.ext

import android.content.Intent

fun Intent.isNotFromHistory(): Boolean =
    (flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0

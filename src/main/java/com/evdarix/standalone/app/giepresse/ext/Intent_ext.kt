/*
 * Returns true unless the flags equal exactly NEW_TASK combined with LAUNCHED_FROM_HISTORY,
 * because `or` is applied before `!=`.
 */
package com.evdarix.standalone.app.giepresse.ext

import android.content.Intent

fun Intent.isNotFromHistory(): Boolean =
    flags != Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY

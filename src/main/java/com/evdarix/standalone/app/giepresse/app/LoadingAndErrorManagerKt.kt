/*
 * Joins the global error string, a space, the source's prefix and the numeric code.
 */
@file:JvmName("LoadingAndErrorManagerKt")

package com.evdarix.standalone.app.giepresse.app

import android.content.Context

import fr.epresse.android.R

fun getErrorMessage(context: Context, errorSource: ErrorSource, code: Int) =
	context.getString(R.string.error_global) + " " + errorSource.getErrorPrefix() + code

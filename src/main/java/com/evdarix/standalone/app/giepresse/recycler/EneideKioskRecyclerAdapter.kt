/*
 * Kiosk adapter that adds nothing to SimpleDiffUtilAdapter beyond passing the context.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context

class EneideKioskRecyclerAdapter(context: Context) : SimpleDiffUtilAdapter(context)

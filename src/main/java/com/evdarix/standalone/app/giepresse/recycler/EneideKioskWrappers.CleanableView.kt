package com.evdarix.standalone.app.giepresse.recycler

/**
 * Implemented by views that hold resources the owner can release by calling clean.
 */
interface CleanableView  {
    fun clean()
}

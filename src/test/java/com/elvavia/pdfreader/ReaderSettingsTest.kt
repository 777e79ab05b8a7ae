/*
 * Checks that the reader's page layout choice persists. The settings popup is opened through the
 * options menu and its "Double" mode item is clicked. That choice must be stored as "DOUBLE" under
 * LAYOUT_MODE in the READER shared preferences. After the first reader is torn down, a second
 * opening must show the same item activated.
 */
package com.elvavia.pdfreader

import fr.epresse.android.AppTest
import com.pspdfkit.ui.settings.SettingsModePicker
import com.pspdfkit.ui.settings.SettingsModePickerItem
import android.view.View
import android.view.ViewGroup
import android.content.Context
import fr.epresse.android.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A page layout picked in the reader's settings is saved and is the one shown at the next opening. */
@RunWith(RobolectricTestRunner::class)
class ReaderSettingsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Depth-first walk of a view tree that collects every SettingsModePickerItem; a matching view
     * is returned as it is, without searching inside it, and views that are neither items nor
     * groups yield nothing.
     */
    private fun items(view: View): List<SettingsModePickerItem> = when (view) {
        is SettingsModePickerItem -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { items(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun openSettings(reader: ReaderActivity): SettingsModePicker {
        // Clicking the options menu item opens the settings as a popup, whose mode picker is then
        // found in the latest popup window.
        shadowOf(reader).clickMenuItem(R.id.option)
        return shadowOf(app).latestPopupWindow.contentView.findViewById(R.id.settingsMode)
    }

    @Test
    fun pageLayoutIsSaved() {
        ReaderIssue.handOver(app, ReaderIssue.Delegate(ReaderIssue.activated(app.filesDir, "issue-1801")))
        val first = ReaderIssue.open(app)
        items(openSettings(first.get())).first { it.text == "Double" }.performClick()
        Screens.idle(3000)
        assertEquals("DOUBLE", app.getSharedPreferences("READER", Context.MODE_PRIVATE).getString("LAYOUT_MODE", null))
        // The first reader is paused, stopped and destroyed, so the second opening can only learn
        // the layout from the saved preference.
        first.pause().stop().destroy()

        val again = ReaderIssue.open(app).get()
        assertTrue(items(openSettings(again)).first { it.text == "Double" }.isActivated)
    }
}

/*
 * Builds the PSPDFKit viewer configuration from the user's stored preferences, read through
 * delegate?.prefs(), for page layout, scroll direction, scroll mode and theme. Copy-paste,
 * editing, text selection and autosave are always off, while fit mode and page padding are worked
 * out from the layout together with the device type and orientation. When no preferences are
 * available, each reader falls back to its else branch.
 */
package com.elvavia.pdfreader.pdffragment

import android.content.res.Configuration
import com.elvavia.pdfreader.R
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.configuration.page.PageFitMode
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.configuration.theming.ThemeMode

fun PDFFragment.pdfConfiguration() : PdfConfiguration {

    // A night theme is applied by inverting the page colours.
    val isNightMode = themeMode() == ThemeMode.NIGHT

    val config = PdfConfiguration.Builder()
        .scrollDirection(pageScrollDirection())
        .layoutMode(pageLayoutMode())
        .invertColors(isNightMode)
        .scrollMode(pageScrollMode())
        .fitMode(fitMode())
        .disableCopyPaste()
        .automaticallyGenerateLinks(true)
        .disableAnnotationEditing()
        .disableFormEditing()
        .disableAnnotationRotation()
        .textSelectionEnabled(false)
        .firstPageAlwaysSingle(true)
        .autosaveEnabled(false)
        .restoreLastViewedPage(Restore.restoreLastViewedPage)
        .scrollOnEdgeTapEnabled(false)
        .pagePadding(padding())
        .build()

    return config
}

private fun PDFFragment.padding(): Int {

    // Padding is 0 for AUTO or SINGLE layout on a phone or in portrait, e.g. SINGLE on a landscape
    // tablet gets 16, and DOUBLE always gets 16.
    val padding = if ((pageLayoutMode() == PageLayoutMode.AUTO || pageLayoutMode() == PageLayoutMode.SINGLE) &&
        (resources.getBoolean(R.bool.is_smart_phone) || resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT))
    {
           0
    }
    else {
        16
    }

    return padding
}

fun PDFFragment.fitMode() : PageFitMode {
    // DOUBLE fits the whole spread on screen; other layouts fit the page to the width on phones
    // and to the screen elsewhere, and context!! throws once the fragment is detached.
    val fitMode = when (pageLayoutMode()) {
        PageLayoutMode.DOUBLE -> PageFitMode.FIT_TO_SCREEN
        else -> if (context!!.resources.getBoolean(R.bool.is_smart_phone))
            PageFitMode.FIT_TO_WIDTH
        else
            PageFitMode.FIT_TO_SCREEN
    }

    return fitMode
}

fun PDFFragment.pageLayoutMode() : PageLayoutMode {

    val pageLayoutModeS = delegate?.prefs()?.getString("LAYOUT_MODE", "AUTO")

    // An unknown value, or a null one when there is no delegate or prefs, gives AUTO.
    val pageLayoutMode = when (pageLayoutModeS) {
        "DOUBLE"    -> PageLayoutMode.DOUBLE
        "SINGLE"    -> PageLayoutMode.SINGLE
        else        -> PageLayoutMode.AUTO
    }

    return pageLayoutMode
}

fun PDFFragment.pageScrollDirection() : PageScrollDirection {

    val scrollOrientationS = delegate?.prefs()?.getString("SCROLL_DIRECTION", "HORIZONTAL")

    // Only "HORIZONTAL" gives horizontal, so with no delegate the null string gives VERTICAL
    // despite the "HORIZONTAL" default.
    return when(scrollOrientationS) {
        "HORIZONTAL" ->  PageScrollDirection.HORIZONTAL
        else ->  PageScrollDirection.VERTICAL
    }
}

fun PDFFragment.pageScrollMode() : PageScrollMode {

    val pageScrollModeS = delegate?.prefs()?.getString("SCROLL_MODE", "PER_PAGE")

    // Only "CONTINUOUS" gives continuous scrolling; any other value, including null, gives
    // per-page.
    return when(pageScrollModeS) {
        "CONTINUOUS" ->  PageScrollMode.CONTINUOUS
        else ->  PageScrollMode.PER_PAGE
    }
}

fun PDFFragment.themeMode() : ThemeMode {

    val themeModeS = delegate?.prefs()?.getString("THEME_MODE", "DEFAULT")

    // Only "NIGHT" selects the night theme, which also turns on colour inversion in
    // pdfConfiguration.
    return when(themeModeS) {
        "NIGHT" ->  ThemeMode.NIGHT
        else ->  ThemeMode.DEFAULT
    }
}

/*
 * Shows a publication cover full-size inside the base dialog layout. The cover URL arrives as an
 * intent extra and is rewritten toward its large variant during business-object retrieval. The
 * image view is looked up during display retrieval, and the bitmap is then loaded into it, with
 * the card passed along to the image specs.
 */
package com.evdarix.standalone.app.giepresse

import android.widget.ImageView
import com.talvovel.droid4me.analytics.AnalyticsLogger
import com.talvovel.droid4me.download.BitmapDownloader
import fr.epresse.android.R

@AnalyticsLogger.AnalyticsEnabledLoggerAnnotation
@AnalyticsLogger.AnalyticsTagLoggerAnnotation(tag = "zoom_couverture_titre")
class EneideCoverViewerActivity : AbstractEneideTitleDialogActivity() {

    override val layoutId: Int
        get() = R.layout.cover_viewer_activity

    override val rootViewId: Int
        get() = R.id.coverViewer

    private var coverId: String? = null
    private var imageView: ImageView? = null

    override fun onRetrieveBusinessObjects() {
        super.onRetrieveBusinessObjects()
        coverId = intent.getStringExtra("coverUrlExtra")
        coverId?.also {
            // For example, ".../cover-small.jpg" or ".../cover-medium.jpg" both become
            // ".../cover-big.jpg". A URL containing neither is left unchanged, and a missing extra
            // leaves coverId null.
            coverId = it.replace("cover-small.jpg", "cover-big.jpg")
                .replace("cover-medium.jpg", "cover-big.jpg")
        }
    }

    override fun onFulfillDisplayObjects() {
        super.onFulfillDisplayObjects()
        // This relies on imageView and cardView having been found in onRetrieveDisplayObjects
        // beforehand. The placeholder drawable is the image specs' first argument.
        BitmapDownloader.getInstance().get(
            false,
            false,
            imageView,
            coverId,
            EpresseApplication.EpresseCacheInstructions.ProfilesImageSpecs(
                R.drawable.loading_placeholder,
                EpresseApplication.EpresseCacheInstructions.CoverProfiles.LARGE_COVER_PROFILE,
                cardView,
                false,
                true
            ),
            handler,
            EpresseApplication.DEFAULT_CACHE_IMAGE_INSTRUCTIONS
        )
    }

    override fun onRetrieveDisplayObjects() {
        super.onRetrieveDisplayObjects()
        imageView = findViewById(R.id.imageView)
    }
}

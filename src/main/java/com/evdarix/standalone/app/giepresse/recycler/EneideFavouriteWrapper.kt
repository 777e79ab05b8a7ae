/*
 * Shows a favourite publication as a category item. The wrapper identifies it by publication ID
 * and diffs it by the item's hash code. Its attributes show the first issue's cover and the
 * publication title. A click sends a local openTitleScreen broadcast carrying the publication ID.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.content.Intent
import android.view.View

import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.app.ImageDownloader
import com.evdarix.standalone.app.giepresse.bo.elvavia.Publications.PublicationItem
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager

import fr.epresse.android.R

class EneideFavouriteWrapper(businessObject: PublicationItem) :
    EneideCategoryItemWrapper<PublicationItem>(businessObject, WrapperType.FavouriteWrapper.ordinal) {

    /**
     * Identity stays tied to the publication, so an updated item for the same publication keeps
     * its ID. Changed content shows up only through getDiffUtilHashCode.
     */
    override fun getId() = businessObject.publicationId.toLong()

    override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()


    override fun extractNewViewAttributes(context: Context, view: View, businessObject: PublicationItem): Any =
        EneideFavouriteAttributes(view)


    class EneideFavouriteAttributes(
        containerView: View
    ) :
        EneideCategoryItemAttributes<PublicationItem>(containerView) {

        override fun setCoverImage(businessObject: PublicationItem) {
            ImageDownloader.setImage(
                imageView,
                businessObject.issuesData?.getOrNull(0)?.coverUrl(),
                EpresseApplication.DisableRequestLayoutImageSpecs(R.drawable.loading_placeholder, true),
                (context as Smartable<*>).handler,
                EpresseApplication.DEFAULT_CACHE_IMAGE_INSTRUCTIONS
            )
        }

        override fun setCoverText(businessObject: PublicationItem) = run { coverText.text = businessObject.publicationTitle }

        override fun launchClickAction(businessObject: PublicationItem) {
            if (Smartable.log.isDebugEnabled) {
                Smartable.log.debug("${businessObject.publicationTitle}")
            }
            // Receivers match the openTitleScreen action together with the intentFilterCategory
            // category, and read the title from the titleIdentifier extra.
            LocalBroadcastManager.getInstance(itemView.context)
                .sendBroadcast(
                    Intent("openTitleScreen")
                        .putExtra("titleIdentifier", businessObject.publicationId)
                        .addCategory(intentFilterCategory)
                )
        }
    }
}

/*
 * Turns a publication into a category item row. The holder takes the cover from the publication's
 * first issue and the text from its title. A click sends an in-app broadcast that asks to open
 * that title's screen and carries the publication id. The row id follows the publication id and
 * the diff hash follows the whole item, so a publication keeps its row while edits to it count as
 * changes.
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

class EneideTitleWrapper(businessObject: PublicationItem): EneideCategoryItemWrapper<PublicationItem>(businessObject, WrapperType.TitleWrapper.ordinal)
{
    override fun getId(): Long  = businessObject.publicationId.toLong()

    override fun getDiffUtilHashCode(): Long = businessObject.hashCode().toLong()

    override fun extractNewViewAttributes(context: Context, view: View, title: PublicationItem): Any =
            EneideTitleAttributes(view)

    class EneideTitleAttributes(view: View): EneideCategoryItemAttributes<PublicationItem>(view)
    {
        override fun setCoverImage(businessObject: PublicationItem)
        {
            // Only the first issue's cover is used; a null or empty issue list gives a null uri.
            val uri = businessObject.issuesData?.getOrNull(0)?.coverUrl()
            // The view's context must implement Smartable, or the cast throws.
            ImageDownloader.setImage(imageView, uri, EpresseApplication.DisableRequestLayoutImageSpecs(R.drawable.loading_placeholder, true),
                    (context as Smartable<*>).handler, EpresseApplication.DEFAULT_CACHE_IMAGE_INSTRUCTIONS)
        }

        override fun setCoverText(businessObject: PublicationItem)
        {
            coverText.run { text = businessObject.publicationTitle }
        }

        override fun launchClickAction(businessObject: PublicationItem)
        {
            Smartable.log.apply { if (isDebugEnabled) debug("${businessObject.publicationTitle}") }
            // Receivers must register for the openTitleScreen action with the same category.
            LocalBroadcastManager.getInstance(itemView.context).sendBroadcast(Intent("openTitleScreen")
                    .putExtra("titleIdentifier", businessObject.publicationId)
                    .addCategory(intentFilterCategory))
        }
    }
}

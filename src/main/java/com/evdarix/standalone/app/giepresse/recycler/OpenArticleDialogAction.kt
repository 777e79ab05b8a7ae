/*
 * Serves as a dialog callback that opens the article detail screen for one kiosk news item,
 * passing the item's fields as intent extras.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Intent
import com.evdarix.standalone.app.giepresse.DetailArticlyActivity
import com.evdarix.standalone.app.giepresse.bo.elvavia.NewsFirstPage
import com.evdarix.standalone.app.giepresse.recycler.EneideKioskWrappers.NewsFirstPageWrapper
import com.evdarix.standalone.app.giepresse.widget.SweetAlertDialog

/**
 * Implementing Function1 lets an instance stand in wherever a (SweetAlertDialog) -> Unit lambda is
 * expected.
 */
class OpenArticleDialogAction(
    private val attributes: NewsFirstPageWrapper.NewsFirstPageAttributes,
    private val item: NewsFirstPage.NewsFirstPageItem
) : Function1<SweetAlertDialog, Unit> {
    /**
     * The dialog argument is ignored.
     */
    override fun invoke(dialog: SweetAlertDialog) {
        val intent = Intent(attributes.context, DetailArticlyActivity::class.java)
        intent.apply {
            // The receiving activity must read these exact key strings; isFromKiosk is always true
            // here.
            putExtra("mediaTitle", item.publicationName)
            putExtra("articleTitle", item.title)
            putExtra("articleLead", item.extract)
            putExtra("isFromKiosk", true)
            putExtra("urlToOpen", item.articleUrl)
        }
        val test = "--> kiosqueArticle $intent"
        println(test)
        // Launches from the attributes' context rather than the dialog.
        attributes.context.startActivity(intent)
    }
}

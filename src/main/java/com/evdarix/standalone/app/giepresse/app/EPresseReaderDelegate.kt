package com.evdarix.standalone.app.giepresse.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.elvavia.pdfreader.delegate.ReaderDelegate
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import com.mopub.common.util.Intents
import org.koin.core.context.GlobalContext
import java.io.File
import java.io.Serializable

/**
 * Reader callbacks for one document, identified by its file uri and title; Serializable so it can
 * be carried with the reader launch.
 */
class EPresseReaderDelegate(private val fileUri: Uri? = null, private val documentTitle: String? = null, var file: File? = null): ReaderDelegate, Serializable {
    /**
     * Returns the file uri to be passed to the reader, an empty uri when there is none.
     */
    override fun fileUrl() = fileUri ?: Uri.EMPTY

    override fun themeRxe() = super.themeRxe()

    /**
     * Returns the document title, or an empty string when there is none.
     */
    override fun documentTitle() = documentTitle ?: ""

    /**
     * Returns fixed false to open reader.
     */
    override fun openReaderWithRxe() = false

    override fun handleUrl(url: String?) = super.handleUrl(url)

    override fun handleBookmarkUrl(): Uri? = super.handleBookmarkUrl()

    override fun onTipClicked(spotUuid: String, tipId: String) = super.onTipClicked(spotUuid, tipId)

    override fun exitReader() = Unit

    override fun shared(map: Map<String, String>) {
        super.shared(map)
        // The context comes from the Koin root scope, since this delegate holds none of its own.
        val context: Context = GlobalContext.get().get()
        val uri = fileUri.toString()
        // The issue id is made of the digits found in the file uri
        val uriDigits = uri.filter { it.isDigit() }
        // The leading digit is dropped from the digit string to form the issue id.
        val issueIdDigits = uriDigits.substring(1, uriDigits.length)
        // The web service call runs off the calling thread; any failure, including a non-numeric
        // or overflowing id, is only printed.
        val shareThread = Thread {
            try {
                val issueData = WebServicesWrapper.getElvaviaServicesInstance().getDataWithIssue(issueIdDigits.toInt())
                println("-------------------------->share "+issueIdDigits.drop(1)+" "+issueData?.publicationItems?.get(0)?.publicationId)

                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND

                // Missing publication data yields "null" segments in the shared link rather than
                // an error.
                sendIntent.putExtra(
                        Intent.EXTRA_TEXT, "Découvrez Kiosque Demo !\n" +
                        "Retrouvez le meilleur de la presse en numérique avec un seul abonnement, sur tous vos écrans et lisez sans compter plus de 800 journaux et magazines. https://www.kiosque.example/issue/"+issueData?.publicationItems?.get(0)?.mainPublicationId+"/"+issueData?.publicationItems?.get(0)?.publicationId+"/"+ (issueData?.publicationItems?.get(0)?.issuesData?.get(0)?.issueId))
                sendIntent.type = "text/plain"
                Intents.startActivity(context, Intent.createChooser(sendIntent, "Share To:"))
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
        shareThread.start()

    }

}

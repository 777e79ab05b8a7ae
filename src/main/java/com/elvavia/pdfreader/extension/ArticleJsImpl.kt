/*
 * Bridges script callbacks from the article web view to the reader activity, held weakly so every
 * callback does nothing once the activity is gone. Item clicks resolve an image and legend from
 * JSON and open ImageActivity. Tip show, hide and action callbacks first block their thread for
 * 200 ms, then forward a tap to the reader interface; tip actions also pass the entity id and tip
 * to the reader delegate.
 */
package com.elvavia.pdfreader.extension

import android.content.Intent
import android.webkit.JavascriptInterface
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.ImageActivity
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.ReaderActivity
import com.elvavia.pdfreader.delegate.JavascriptActionDelegate
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject

class ArticleJsImpl(val weakActivity: WeakReference<ReaderActivity>) :
    JavascriptActionDelegate {

    /**
     * Set to true on tip show and hide; nothing in this class resets it.
     */
    var tipTouch = false
    var jsHighligthIsActive = false

    @JavascriptInterface
    override fun onItemClicked(json: String) {
        weakActivity.get()?.let { activity ->
            activity.readerInterface.get()?.tapOnAction()
            // Unlike the safe call above, this requires the reader interface to be present.
            val xmlProvider = activity.readerInterface.get()!!.xmlProvider
            try {
                val jsonObj = JSONObject(json)
                // For example, /api/document/current/xmlv3/image/a.jpg becomes /Images/a.jpg
                // before the provider lookup; a missing key throws and is caught below.
                val src = jsonObj.getJSONObject("itemModel").getJSONObject("content")
                    .getString("src")
                    .replace("/api/document/current/xmlv3/image", "/Images")
                val image = xmlProvider.getSubFile(src)

                var legend = jsonObj.getJSONObject("itemModel").getJSONObject("content")
                    .optString("text")
                // Removes single-letter tags such as <b> or </i>; longer tags stay in the legend.
                val regex = Regex("<(/?)[a-z]>")
                legend = regex.replace(legend, "")
                val intentImage = Intent(activity, ImageActivity::class.java)
                intentImage.putExtra("image", image)
                intentImage.putExtra("legend", legend)
                activity.startActivity(intentImage)
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation)
            } catch (e: JSONException) {
                // Malformed JSON ends the click without opening anything.
                Logger.log(3, "rxe onItemClicked parse error")
            }
        }
    }

    @JavascriptInterface
    override fun onLinkClicked(href: String) {
        // The interface default is empty, so link clicks do nothing.
        super.onLinkClicked(href)
    }

    @JavascriptInterface
    @Throws(InterruptedException::class)
    override fun onTipHide(json: String) {
        weakActivity.get()?.let { activity ->
            runBlocking {
                delay(200)
                activity.readerInterface.get()?.tapOnAction()
            }
            tipTouch = true
        }
    }

    @JavascriptInterface
    @Throws(InterruptedException::class)
    override fun onTipShow(json: String) {
        weakActivity.get()?.let { activity ->
            runBlocking {
                delay(200)
                activity.readerInterface.get()?.tapOnAction()
            }
            tipTouch = true
        }
    }

    override fun onActionClicked() {
        super.onActionClicked()
    }

    @JavascriptInterface
    @Throws(InterruptedException::class)
    override fun onTipActionClicked(json: String) {
        weakActivity.get()?.let { activity ->
            runBlocking {
                delay(200)
                activity.readerInterface.get()?.tapOnAction()
            }
            try {
                val jsonObj = JSONObject(json)
                // A missing entityId or tip throws before the delegate is called.
                activity.readerDelegate?.get()?.let {
                    it.onTipClicked(jsonObj.getString("entityId"), jsonObj.getString("tip"))
                }
            } catch (e: JSONException) {
                Logger.log(3, "rxe onTipActionClicked parse error")
            }
        }
    }

}

package com.elvavia.pdfreader

import android.os.Bundle
import android.util.Base64
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * An article's image full screen (a tap on it in article mode): extras "image" (its bytes, maybe empty) and
 * "legend" (its caption). The image shows in a web view, which zooms; the close button goes back to the article.
 */
class ImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        // A missing extra is handled like an empty image, which gives an empty page.
        val image = intent.getByteArrayExtra("image") ?: ByteArray(0)
        findViewById<TextView>(R.id.legend).text = intent.getStringExtra("legend").orEmpty()
        findViewById<WebView>(R.id.web_image_container).apply {
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            // The image is inline as a data URI, so the page needs no base URL.
            loadDataWithBaseURL(null, page(image), "text/html", "utf-8", null)
        }
        findViewById<ImageButton>(R.id.btn_close).setOnClickListener { close() }
    }

    /**
     * Back leaves the same way as the close button, with the slide-down exit.
     */
    override fun onBackPressed() {
        close()
    }

    private fun close() {
        finish()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
    }

    companion object {
        /** A page with the image inline (PNG or JPEG by its first bytes); no image, an empty page. */
        fun page(image: ByteArray): String {
            val body = if (image.isEmpty()) "" else {
                // A PNG file starts with 0x89 'P' 'N' 'G', so bytes 1 and 2 tell it apart.
                // Anything else, including 3 bytes or fewer, is sent as JPEG.
                val png = image.size > 3 && image[1] == 'P'.code.toByte() && image[2] == 'N'.code.toByte()
                val type = if (png) "image/png" else "image/jpeg"
                "<img style=\"width:100%\" src=\"data:$type;base64,${Base64.encodeToString(image, Base64.NO_WRAP)}\">"
            }
            // The margin and background apply even to the empty page, so no image still shows the
            // dark backdrop.
            return "<html><body style=\"margin:0;background:#1E2A38\">$body</body></html>"
        }
    }
}

/*
 * A `Request` subclass that sends a JSON string as the POST body, adds caller-supplied headers and
 * exposes the body of a 200 reply. Call `post` before `start`, because `getRequest` dereferences
 * `postContent` with `!!`. `setHeaders` replaces the whole header set. `deinit` clears the content
 * and headers, then the base state.
 */
package com.elvavia.documentdownloader

import android.content.ContentValues
import com.elvavia.documentdownloader.DownloaderError.DocumentDownloaderError
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

class PostRequest(url:URL, localUrl:URL?) : Request(url, localUrl) {

    /**
     * Assigned only on a 200 reply and closed right after `callFinishCompletion` returns. It must
     * therefore be read inside that callback.
     */
    var serverResponse:ResponseBody? = null
        private set

    private var headers:ContentValues? = ContentValues()

    private var postContent:String? = null

    init {
        // These timeouts go on the shared builder before `start` builds the client. `start` then
        // adds its own connect timeout.
        client.readTimeout(60L, TimeUnit.SECONDS)
        client.writeTimeout(60L, TimeUnit.SECONDS)
        postContent = null
    }

    fun post(content:String) {
        postContent = content
    }

    override fun getRequest(url:URL) : okhttp3.Request{
        val builder = okhttp3.Request.Builder()
                .url(url)

        postContent!!.let {
            val bytes = it.toByteArray(Charsets.UTF_8)
            // The string is sent as UTF-8 over its full byte range, typed application/json.
            val body = bytes.toRequestBody("application/json".toMediaTypeOrNull(), 0, bytes.size)
            builder.post(body)
        }

        // `addHeader` appends rather than replaces. After `deinit`, `headers` is null and this
        // `!!` throws.
        for (key in headers!!.keySet()) {
            builder.addHeader(key, headers!!.getAsString(key))
        }

        return builder.build()
    }

    @Throws(IOException::class)
    public override fun processResponse(response:Response) {
        when {
            // A cancelled request closes the body without calling any completion.
            isCancelling -> {
                response.body?.close()
            }
            response.code == 200 -> {
                this.serverResponse = response.body

                completion?.callFinishCompletion()

                response.body?.close()
            }
            else -> {
                completion?.callFailCompletion(
                        DownloaderError(
                                DocumentDownloaderError.SERVER_CODE_ERROR.name,
                                response.body?.toString(),
                                response.code))
            }
        }
    }

    fun setHeaders(contentValues: ContentValues) {
        headers = contentValues
    }

    override fun deinit() {
        headers?.clear()
        headers = null
        postContent = null
        super.deinit()
    }

}

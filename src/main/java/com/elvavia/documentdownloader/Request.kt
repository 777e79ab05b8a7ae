/*
 * Base class for asynchronous OkHttp calls. A subclass supplies `getRequest` to build the call and
 * `processResponse` to handle a 200 reply. A `RequestCallCompletion` assigned to `completion`
 * receives finish, failure and progress. `start` builds the client from the `client` builder,
 * which subclasses may configure earlier, and enqueues the call through Firebase Performance's
 * OkHttp wrapper. Transport failures and non-200 codes become `DownloaderError` values.
 */
package com.elvavia.documentdownloader

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.elvavia.documentdownloader.DownloaderError.DocumentDownloaderError
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

abstract class Request(private var atUrl:URL, val localUrl:URL?) {
    interface RequestCallCompletion {
        @Throws(IOException::class)
        fun callFinishCompletion()
        fun callFailCompletion(error: DownloaderError)
        /**
         * It has an empty default, so only implementers that track progress need to override it.
         */
        fun callProgressCompletion(progress:DownloaderProgress) {}
    }

    /**
     * Callback
     */
    var completion:RequestCallCompletion? = null

    private var okHttpClient: OkHttpClient? = null
    private var callback : Callback?   = null

    /**
     * The base class never reads this flag. Subclasses check it while handling the response.
     */
    var isCancelling = false

    internal val client:OkHttpClient.Builder = OkHttpClient.Builder()

    /**
     * Dropping the callback makes any later `start` do nothing.
     */
    open fun deinit() {
        okHttpClient = null
        callback = null
    }

    init {
        callback = (object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                completion?.callFailCompletion(
                        DownloaderError(
                                DocumentDownloaderError.OTHER_EXCEPTION.name,
                                e))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Only 200 counts as success. A 404, for example, produces SERVER_CODE_ERROR with
                // "Response : <body text>" and the code 404.
                if (response.code == 200) {
                    processResponse(response)
                } else {
                    val body = response.body
                    completion?.callFailCompletion(
                            DownloaderError(
                                    DocumentDownloaderError.SERVER_CODE_ERROR.name,
                                    body?.let { "Response : " + it.string() },
                                    response.code))
                }

                // This close runs after `processResponse` returns, so subclasses must finish
                // reading the body synchronously.
                response.close()
            }
        })
    }

    @Throws(IOException::class)
    internal abstract fun processResponse(response: Response)

    fun start() {
        // This is reapplied on each `start`, overriding any connect timeout a subclass set.
        client.connectTimeout(30, TimeUnit.SECONDS)
        okHttpClient = client.build()

        val callback = this.callback
        if (callback != null && okHttpClient != null) {
            val request = okHttpClient?.newCall(this.getRequest(this.atUrl))

            request?.let {
                FirebasePerfOkHttpClient.enqueue(it, callback)
            }
        }
    }

    internal abstract fun getRequest(url:URL) : okhttp3.Request

    /**
     * Public
     */
    fun setCallbackCompletion(completion:RequestCallCompletion) {
        this.completion = completion
    }
}

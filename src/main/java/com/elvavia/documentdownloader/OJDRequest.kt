/*
 * A `Request` subclass that builds a plain GET for the given URL, with no body or headers.
 */
package com.elvavia.documentdownloader

import java.net.URL
import okhttp3.Response

class OJDRequest(atUrl:URL, localUrl:URL? = null) : Request(atUrl, localUrl) {
    override fun getRequest(url: URL) : okhttp3.Request {
        return okhttp3.Request.Builder()
                .url(url)
                .build()
    }
    override fun processResponse(response: Response) {
        val code = response.code
    }
}

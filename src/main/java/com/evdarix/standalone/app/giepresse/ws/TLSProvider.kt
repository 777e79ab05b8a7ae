package com.evdarix.standalone.app.giepresse.ws

import android.content.Context
import android.os.Build
import android.util.Log
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import okhttp3.TlsVersion

/**
 * Makes TLS 1.2 the default of every [HttpsURLConnection] on platforms that do not enable it by default
 * (under API 23), with the same socket patch as [SecureConnectionFactory]; from API 23 on, nothing is done.
 */
fun installTls12(context: Context) {
    // From API 23 on, the platform default is kept.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return
    }
    try {
        val sslContext = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName).apply {
            // Uses the same trust manager as SecureConnectionFactory; the null random source
            // leaves the default one.
            init(null, arrayOf(SecureConnectionFactory.trustManager), null)
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(SecureConnectionFactory(sslContext.socketFactory))
    } catch (exception: Exception) {
        // A failure is only logged, and connections keep the default factory they had before.
        Log.e("TLSProvider", "Error while installing TLS 1.2 on ${context.packageName}", exception)
    }
}

/*
 * Wraps an existing SSLSocketFactory so that every socket it creates has TLS 1.2 added to its
 * enabled protocols, while cipher suites and socket creation come from the delegate. The
 * companion's enableSecureSSL is the entry point. On devices below API 23, it replaces an HTTPS
 * connection's socket factory with this wrapper around that same factory. It has to run before the
 * connection is opened, because HttpsURLConnection refuses a new factory once connected. Any
 * exception is logged rather than thrown.
 */
package com.evdarix.standalone.app.giepresse.ws

import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.TlsVersion

/**
 * This [SSLSocketFactory] takes a delegate [SSLSocketFactory],
 * and explicitly enables TLS 1.2 on the provided [SSLSocket].
 */
class SecureConnectionFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    companion object {

        /**
         * Built once, on first access, from the platform's default trust store (init with a null
         * KeyStore). If no X509TrustManager is found, first throws.
         */
        val trustManager: X509TrustManager by lazy {
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                init(null as KeyStore?)
            }.trustManagers.first { it is X509TrustManager } as X509TrustManager
        }

        /**
         * Configures a given [HttpURLConnection]
         * (the call has no effect if the connection is not an [HttpsURLConnection]).
         *
         * It will try to force TLS 1.2 if the platform doesn't support it by default (under API 23).
         *
         * @param connection The HTTP connection.
         */
        @JvmStatic
        fun enableSecureSSL(connection: HttpURLConnection) {
            (connection as? HttpsURLConnection)?.let { httpsURLConnection ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    try {
                        val sslContext = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName).apply {
                            init(null, arrayOf(trustManager), null)
                        }
                        // The connection's current factory becomes the delegate, so host
                        // verification and trust stay as they were; only the enabled protocols
                        // change.
                        val delegate = httpsURLConnection.sslSocketFactory
                        val sslSocketFactory: SSLSocketFactory = SecureConnectionFactory(delegate)
                        httpsURLConnection.sslSocketFactory = sslSocketFactory
                    } catch (exception: Exception) {
                        // A failure only loses the TLS 1.2 patch, and the connection is still
                        // usable with its previous factory.
                        Log.e("Tls12SocketFactory", "Error while setting TLS 1.2 compatibility", exception)
                    }
                }
            }
        }

    }

    /**
     * Sockets that are not SSLSockets are returned untouched. For an SSLSocket, += builds a new
     * protocol array and assigns it back.
     */
    fun Socket.patchForTls12(): Socket =
            if (this is SSLSocket) apply {
                // Adds TLS 1.2 to the protocols enabled on the socket
                enabledProtocols += TlsVersion.TLS_1_2.javaName
            } else this

    /**
     * Cipher suites are passed through unchanged from the delegate.
     */
    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
    /**
     * Each createSocket overload lets the delegate build the socket, then patches its protocols
     * before returning it.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket = delegate.createSocket(s, host, port, autoClose).patchForTls12()
    override fun createSocket(host: String, port: Int): Socket = delegate.createSocket(host, port).patchForTls12()
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket = delegate.createSocket(host, port, localHost, localPort).patchForTls12()
    override fun createSocket(host: InetAddress, port: Int): Socket = delegate.createSocket(host, port).patchForTls12()

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket = delegate.createSocket(address, port, localAddress, localPort).patchForTls12()
}

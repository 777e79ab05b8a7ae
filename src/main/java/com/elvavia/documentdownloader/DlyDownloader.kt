/*
 * Downloads a document in three ordered steps and makes it usable. GetDownloadInfo posts an
 * encrypted request, then parses the file URL, DRM URL, DRM token, OJD URL and offer into fields.
 * GetFile downloads the file to downloadedFilePath and compares its native MD5 with the
 * Content-MD5 response header. GetDRM posts the DRM token and the file's scrambling version, then
 * hands the response to JNICore to apply to the downloaded file. Each step ends with actionFinish
 * naming the next state or with actionFailed(IN_ERROR), and postRequest is reused by the first and
 * third steps and released by clearAttributes.
 */
package com.elvavia.documentdownloader

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import com.elvavia.adeliverycore.JNICore
import com.elvavia.documentdownloader.DownloaderError.DocumentDownloaderError
import com.elvavia.documentdownloader.Request.RequestCallCompletion
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import okhttp3.Headers
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * The mode picks both the token header name and the "mode" value sent in the download-info body,
 * while baseUrl is used only to build the download-info service URL.
 */
open class DlyDownloader constructor (
    internal val dlyInfo: DocumentInformation,
    private val token: String,
    var mode: Mode,
    private var baseUrl: URL?,
    downloadedFilePath: URL
    ): DocumentDownloader(
    downloadedFilePath
) {
    enum class Mode {
        ANONYMOUS,
        SYNCHRONIZED
    }

    /**
     * Wraps issueId and idType in a DocumentInformation whose last two arguments are null, so the
     * LogisticienDocument branch of the request body adds no optional keys.
     */
    constructor(
        issueId: String,
        idType: DocumentInformationType,
        token: String,
        mode: Mode,
        url: URL?,
        downloadedFilePath: URL
    ) : this(
        DocumentInformation(
            idType,
            issueId,
            null,
            null
        ),
        token,
        mode,
        url,
        downloadedFilePath
    )

    // Initializers
    var fileUrl: URL? = null
        private set
    var drmUrl: URL? = null
        private set
    /**
     * Filled with optString, so it becomes an empty string rather than null when the response
     * lacks "drm_token", and it is sent unchanged in the DRM request.
     */
    private var drmToken: String? = null
    var ojdUrl: URL? = null
        private set

    /**
     * Set from offer.offer_id in the download-info response and left null when the "offer" object
     * is absent; this class never reads it.
     */
    internal var offer: Int? = null
        private set

    // Objects Types
    private var postRequest: PostRequest? = null

    companion object {
        /**
         * Shared by every instance, so DRM blocks are applied one at a time across all downloads.
         */
        @JvmField
        val lock = ReentrantLock()
    }

    // Validation Checking getDownloadInfo
    fun parseGetDownlodInfoResponse(response: ResponseBody?) {
        // A null response throws here; inside GetDownloadInfo that exception is caught and
        // reported as OTHER_EXCEPTION.
        val input = response!!.byteStream()
        val text = convertInputStreamToString(input)

        val json = JSONObject(text)

        // Only the first array element is used, a missing array leaves the field null, and a
        // malformed string throws MalformedURLException.
        fileUrl = json.optJSONArray("dwnl_file_url")?.getString(0)?.let {
            URL(it)
        }

        drmUrl = json.optJSONArray("dwnl_drm_url")?.getString(0)?.let {
            URL(it)
        }

        drmToken = json.optString("drm_token")

        // The field is set only when the key exists with a non-empty value, so sendOjd does
        // nothing otherwise.
        json.takeIf {
            it.has("ojd_url") && it.getString("ojd_url").isNotEmpty()
        }?.also {
            ojdUrl = URL(it.getString("ojd_url"))
        }

        // getInt throws if the "offer" object exists without "offer_id".
        offer = json.optJSONObject("offer")?.getInt("offer_id")
    }

    // Convert int to string major
    fun majorToString(value: Int): String {
        // Integer division keeps the hundreds, so 103 gives "1".
        return (value / 100).toString()
    }

    // Convert int to string minor
    fun minorToString(value: Int): String {
        // Equivalent to value % 100 for non-negative input, so 103 gives "3".
        return (value - (value / 100 * 100)).toString()
    }

    // Get scrambling_version of current document
    fun getScramblingVersion(): Double {
        downloadedFilePath.path.let {
            val value = JNICore.getScramblingVersion(it)
            // The native value is split into major and minor and parsed back, e.g. 103 becomes
            // "1.3" and then 1.3.
            return "${majorToString(value)}.${minorToString(value)}".toDouble()
        }
    }

    // Get Http Headers for request
    fun setHeaders(): ContentValues {
        val headers = ContentValues()

        // The same token goes under a different header name depending on mode.
        when (mode) {
            Mode.ANONYMOUS -> headers.put("x-anonymous-token", token)
            Mode.SYNCHRONIZED -> headers.put("x-user-token", token)
        }

        return headers
    }

    // Concat String With Base Url
    fun concatUrlService(service: String, baseUrl: String?): URL? {
        var url: URL? = null;
        try {
            // A null baseUrl reaches here as the text "null", which has no protocol, so URL
            // construction fails and the failure branch runs.
            url = URL(baseUrl + service)
        } catch (error: MalformedURLException) {
            // The failure is reported and both requests are released before returning null, which
            // makes GetDownloadInfo stop.
            actionFailed(State.IN_ERROR, DownloaderError(
                DocumentDownloaderError.OTHER_EXCEPTION.name,
                error
            ))
            clearAttributes()
        }
        return url
    }

    internal fun convertInputStreamToString(input: InputStream): String {
        return input.readTextAndClose()
    }

    // Read the whole stream as text, then close it
    fun InputStream.readTextAndClose(charset: Charset = Charsets.UTF_8): String {
        // use closes the reader, and with it the stream, even when reading throws.
        return this.bufferedReader(charset).use { it.readText() }
    }

    inner class GetDownloadInfo : DocumentDownloaderSequence {
        override fun downloadSequence() {
            // Init PostRequest
            val infoUrl = concatUrlService("/sla/download/get-download-info", baseUrl.toString())
                ?: return
            // Kept in a field so the completion callback can read serverResponse and so GetDRM and
            // clearAttributes can release it later.
            postRequest = PostRequest(
                infoUrl,
                downloadedFilePath
            )

            // Send Request
            postRequest!!.setHeaders(setHeaders())
            postRequest!!.post(getContentForPostDownloadInfo())
            postRequest!!.setCallbackCompletion(object : Request.RequestCallCompletion {
                    override fun callFinishCompletion() {
                        try {
                            // Parsing, the OJD call and the state change run in this order; any
                            // exception thrown on the way (null body, bad JSON, bad URL) becomes
                            // an OTHER_EXCEPTION failure.
                            parseGetDownlodInfoResponse(postRequest!!.serverResponse)
                            sendOjd()
                            actionFinish(State.PREPARE_DOWNLOADING)
                        } catch (exception: Exception) {
                            actionFailed(
                                State.IN_ERROR,
                                DownloaderError(
                                    DocumentDownloaderError.OTHER_EXCEPTION.name,
                                    exception
                                )
                            )
                        }
                    }

                    override fun callFailCompletion(error: DownloaderError) {
                        actionFailed(State.IN_ERROR, error)
                    }
                })
            postRequest!!.start()
            context(this@DlyDownloader)
        }

        /**
         * Fire-and-forget: both callbacks are empty, so the OJD result never affects the download
         * state.
         */
        fun sendOjd() {
            if (ojdUrl != null) {
                val request = OJDRequest(ojdUrl!!)
                request.setCallbackCompletion(object : RequestCallCompletion {
                        override fun callFailCompletion(error: DownloaderError) {}
                        override fun callFinishCompletion() {}
                    })
                request.start()
            }
        }
    }

    inner class GetFile : DocumentDownloaderSequence {
        fun checkMD5(md5: String): Boolean {
            // Exact, case-sensitive comparison of the header value with the native digest decoded
            // as UTF-8.
            return md5 == md5(File(downloadedFilePath.path))
        }

        @SuppressLint("DefaultLocale")
        fun readMd5FromHeader(headers: Headers?): String? {
            return headers
                ?.names()
                ?.filter {
                    // Header names are lowercased before comparing, so "Content-MD5" and
                    // "content-md5" both match; the value of the first match is returned, and the
                    // early return yields null when none match.
                    it.lowercase(Locale.getDefault()) == "content-md5"
                }!!.also { fields ->
                    if (fields.isEmpty()) return null
                }.run {
                    headers?.get(first())
                }
        }

        fun md5(file: File): String {
            return JNICore.fileMd5(file.path).toString(Charsets.UTF_8)
        }

        override fun downloadSequence() {
            // fileUrl comes only from the download-info step, so a missing "dwnl_file_url" ends
            // the sequence here.
            if (fileUrl == null) {
                actionFailed(
                    State.IN_ERROR,
                    DownloaderError(
                        DocumentDownloaderError.OTHER_EXCEPTION.name,
                        "Error url or file path"
                    )
                )

                return
            }

            simpleFileDownloader = SimpleFileDownloader(
                fileUrl!!,
                downloadedFilePath
            )

            simpleFileDownloader!!.setCallbackCompletion(object : RequestCallCompletion {
                    override fun callFinishCompletion() {
                        context(this@DlyDownloader, DownloaderLogger.Step.CHECK_MD5)

                        // A response without a Content-MD5 header fails the MD5 check.
                        val md5: String? = readMd5FromHeader(simpleFileDownloader!!.headers)

                        // Short-circuits, so the file's digest is computed only when the header
                        // exists.
                        if (md5 != null && checkMD5(md5)) {
                            actionFinish(State.CHECKING_VALIDITY)
                        } else {
                            actionFailed(
                                State.IN_ERROR,
                                DownloaderError(
                                    DocumentDownloaderError.BAD_MD5.name,
                                    "Bad MD5"
                                )
                            )
                        }
                    }

                    override fun callFailCompletion(error: DownloaderError) {
                        actionFailed(State.IN_ERROR, error)
                    }

                    // Progress from the file download is forwarded under the IN_DOWNLOADING state.
                    override fun callProgressCompletion(progress: DownloaderProgress) {
                        actionProgress(State.IN_DOWNLOADING, progress)
                    }
                })
            simpleFileDownloader!!.start()
        }
    }

    inner class GetDRM : DocumentDownloaderSequence {
        fun getCacheDir() : String? {
            // The cast throws ClassCastException if the global context is not an Android Context.
            val context = JNICore.getGlobalContext() as Context
            return context.cacheDir.absolutePath
        }

        fun documentActivation(buffer: InputStream) : DownloaderError? {
            var error : DownloaderError? = null
            try {
                context(this@DlyDownloader, DownloaderLogger.Step.ASSEMBLING)

                // The first 16 bytes of the response are dropped before the native call, so a
                // 100-byte body passes 84 bytes.
                val content = buffer
                    .readBytes()
                    .drop(16)
                    .toByteArray()

                // A false return from the native call becomes a DRM_ERROR, while no error means
                // the file was updated.
                if (!JNICore.applyDRMblock(downloadedFilePath.path, content, content.size, getCacheDir()!!)) {
                    error = DownloaderError(
                        DocumentDownloaderError.DRM_ERROR.name,
                        "Error apply DRM : applyDrm return false"
                    )
                }
            } catch (exception: IOException) {
                error = DownloaderError(
                    DocumentDownloaderError.DRM_ERROR.name,
                    exception
                )
            } catch (memoryError: OutOfMemoryError) {
                // Caught because the whole response is held in memory, first as the read bytes and
                // then as the copied remainder.
                error = DownloaderError(
                    DocumentDownloaderError.DRM_ERROR.name,
                    memoryError.localizedMessage
                )
            }

            return error
        }

        override fun downloadSequence() {
            // Check DRM url
            if (drmUrl == null) {
                // A missing "dwnl_drm_url" is reported as a DRM_ERROR using the same message as a
                // failed apply.
                actionFailed(
                    State.IN_ERROR,
                    DownloaderError(
                        DocumentDownloaderError.DRM_ERROR.name,
                        "Error apply DRM : applyDrm return false"
                    )
                )
                return
            }
            if (postRequest != null) {
                // Releases the download-info request before this field is replaced.
                postRequest!!.deinit()
            }
            postRequest = PostRequest(
                drmUrl!!,
                downloadedFilePath
            )
            // Send Request
            postRequest!!.post(getContentForPostDRM())
            // Unlike GetDownloadInfo, no token headers are set on this request; the body carries
            // the DRM token.
            postRequest!!.setCallbackCompletion(object : RequestCallCompletion {
                    override fun callFinishCompletion() {
                        // The lock spans both the native apply and the state change, and finally
                        // releases it even when activation throws.
                        lock.lock()
                        try {
                            documentActivation(postRequest!!.serverResponse!!.byteStream()).also {
                                if (it != null) {
                                    actionFailed(
                                        State.IN_ERROR,
                                        it
                                    )
                                } else {
                                    // Attributes are cleared only after success; failures leave
                                    // the requests in place.
                                    actionFinish(State.HAS_BEEN_DOWNLOADED)
                                    clearAttributes()
                                }
                            }
                        } finally {
                            lock.unlock()
                        }
                    }

                    override fun callFailCompletion(error: DownloaderError) {
                        actionFailed(State.IN_ERROR, error)
                    }
                })
            postRequest!!.start()
            context(this@DlyDownloader, DownloaderLogger.Step.DWL_DRM)
        }
    }

    internal open fun getContentForPostDownloadInfo(): String {
        // The inner JSON is encrypted by JNICore.encryptJdly and its bytes are decoded as UTF-8
        // into crypt_value. Integer.parseInt throws NumberFormatException on a non-numeric id, and
        // that propagates out of downloadSequence, e.g. LogisticienDocument with id "42" and null
        // pub and service gives only logistic_doc_id 42.
        val serverJSON = json {
            "crypt_mode" to "jdly"
            "crypt_value" to String(JNICore.encryptJdly(json {
                "scr_comp" to listOf(1.1, 1.3)
                "scr_prefered" to "1.3"
                when (dlyInfo.type) {
                    DocumentInformationType.PhenixIssue -> {
                        "issue_id" to Integer.parseInt(dlyInfo.id)
                    }
                    DocumentInformationType.LogisticienDocument -> {
                        "logistic_doc_id" to Integer.parseInt(dlyInfo.id)
                        if (dlyInfo.pub != null) {
                            "logistic_pub_id" to Integer.parseInt(dlyInfo.pub!!)
                        }
                        if (dlyInfo.service  != null) {
                            "logistic_service_id" to dlyInfo.service
                        }
                    }
                    DocumentInformationType.LogisticienDlyDocument -> {
                        "logistic_doc_id" to Integer.parseInt(dlyInfo.id)
                    }
                }
                "mode" to if (mode == Mode.ANONYMOUS) "anonymous" else "user"
        }.toString()), Charsets.UTF_8)
        }.toString()

        return serverJSON
    }

    internal open fun getContentForPostDRM(): String {
        // Needs drmToken from the first step and a downloaded file, because getScramblingVersion
        // reads downloadedFilePath; the device token is requested with a null argument.
        val serverJSON = json {
        "drm_token" to drmToken
        "scrambling_prefered" to getScramblingVersion().toString()
        "crypted_infos" to json {
            "cryptMethod" to "jdly"
            "value" to DocumentDownloader.deviceToken(null)
        }
        }.toString()

        return serverJSON
    }

    /**
     * The order matters: GetFile needs fileUrl, and GetDRM needs drmUrl, drmToken and the
     * downloaded file.
     */
    override fun defineOrderingDownloadSequence() {
        orderingDownloadClosure.add(GetDownloadInfo())
        orderingDownloadClosure.add(GetFile())
        orderingDownloadClosure.add(GetDRM())
    }

    override fun clearAttributes() {
        // The safe calls make a repeated call a no-op, since both fields are null after the first
        // call.
        simpleFileDownloader?.deinit()
        simpleFileDownloader = null
        postRequest?.deinit()
        postRequest = null
    }
}

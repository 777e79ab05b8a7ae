/*
 * Wraps a native archive handle that JNICore opens from a file URI's encoded path, and exposes the
 * archive's uid, thumbnails, table-of-contents page, reading direction and encryption state. A
 * handle of 0 means closed: openArchive resets it to 0 on failure, and close resets it after
 * closing. Each query first checks isOpen, which also asks the native side for an OK open result.
 * When parcelled, the path and uid are carried and the archive is reopened on the receiving side.
 */
package com.elvavia.pdfreader.provider

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.OpeningResult
import com.elvavia.logger.Logger
import java.lang.ref.WeakReference
import kotlin.math.abs

class DLYDataProvider(private val fileUri: WeakReference<Uri>) : Parcelable {
    /**
     * Reopens from the saved path; the saved handle is only read past, and openArchive logs why
     * opening failed.
     */
    constructor(parcel: Parcel) : this(WeakReference(Uri.parse(parcel.readString()))) {
        parcel.readLong()
        uid = parcel.readString()
        // The init block has already tried to open once, so this call opens again only if that
        // attempt failed and reset the handle.
        openArchive()
    }

    private var encodedPath: String
    internal var dlyArchive = 0L
    private var uid: String? = null

    init {
        synchronized(this) {
            // Throws if the Uri has already been collected or has no encoded path.
            encodedPath = fileUri.get()!!.encodedPath!!
            openArchive()
        }
    }

    private fun openArchive() {
        // Skipped when a handle is already held, so repeat calls never open a second archive.
        if (dlyArchive == 0L) {
            dlyArchive = JNICore.openArchive(encodedPath, JNICore.DlyArchiveOpenType.FULL)
        }
        if (!isOpen()) {
            logOpenResult(JNICore.openResult(dlyArchive))
            dlyArchive = 0L
        }
    }


    fun close() {
        synchronized(this) {
            if (isOpen())
                JNICore.closeArchive(dlyArchive)
            dlyArchive = 0
            fileUri.clear()
        }
    }

    fun documentUid(): String? {
        synchronized(this) {
            if (isOpen()) {
                // Fetched once and cached. A uid read back from a parcel is kept as is and is
                // still returned after the archive closes.
                uid = uid ?: JNICore.getUid(dlyArchive).toString(charset = Charsets.UTF_8)
            }
            return uid
        }
    }

    fun getThumbnail(page: Int): Bitmap? {
        if (isOpen()) {
            val pictureAsByteArray = JNICore.getThumbNail(dlyArchive, page)
            // Decoded as a mutable bitmap, with null returned when the archive is closed or the
            // native side gives no bytes.
            val bitmapOptions = BitmapFactory.Options().apply { inMutable = true }
            pictureAsByteArray?.let {
                return BitmapFactory.decodeByteArray(pictureAsByteArray, 0, it.size, bitmapOptions)
            }
        }
        return null
    }

    fun getTocPage(): Int {
        // Right-to-left gives 0, and otherwise the native summary value less one, so 5 gives 4.
        return if (isRightToLeft()) {
            0
        } else {
            JNICore.getSummary(dlyArchive) - 1
        }
    }

    fun isOpen(): Boolean {
        return if (dlyArchive == 0L) {
            false
        } else JNICore.openResult(dlyArchive) == OpeningResult.valueOf("DOCOPEN_OK").value
    }

    fun isRightToLeft(): Boolean {
        synchronized(this) {
            return isOpen() && !JNICore.getIsLeftToRight(dlyArchive)
        }
    }

    fun isUnCrypted(): Boolean {
        synchronized(this) {
            if (isOpen()) {
                return JNICore.isUncrypt(dlyArchive)
            }
            return false
        }
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        synchronized(this) {
            parcel?.writeString(encodedPath)
            parcel?.writeLong(dlyArchive)
            parcel?.writeString(uid)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    private fun logOpenResult(result: Int) {
        // Maps a result code to the OpeningResult entry by position, so a code of -3 or 3 picks
        // the third entry.
        Logger.log(6, OpeningResult.values()[abs(result) - 1].name)
    }

    companion object CREATOR : Parcelable.Creator<DLYDataProvider> {
        override fun createFromParcel(parcel: Parcel): DLYDataProvider {
            return DLYDataProvider(parcel)
        }

        override fun newArray(size: Int): Array<DLYDataProvider?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Serves a PSPDFKit document from a DLYDataProvider archive, with size, uid, password and byte
 * blocks all taken from JNICore calls on its native handle under a lock on this instance. The size
 * is cached once it is positive, and a parcel carries the archive together with that size. release
 * closes the archive for every holder and drops both references. After that, size falls back to
 * the cached value, uid to an empty string and reads to empty arrays.
 */
package com.elvavia.pdfreader.provider

import android.os.Parcel
import android.os.Parcelable
import com.elvavia.adeliverycore.JNICore
import com.pspdfkit.document.providers.DataProvider
import java.lang.ref.WeakReference

/**
 * PSPDFKit data source reading decrypted bytes through a DLYDataProvider held only weakly; once
 * collected or released, reads return empty. One read back from a parcel is its only holder, so it
 * is held until release.
 */
class DlyPdfDataProvider(internal val dlyData: WeakReference<DLYDataProvider>) : DataProvider, Parcelable {
    constructor(parcel: Parcel) : this(parcel.readParcelable<DLYDataProvider>(DLYDataProvider::class.java.classLoader)) {
        // The restored size spares a native call on the first getSize.
        cachedSize = parcel.readLong()
    }

    private constructor(restored: DLYDataProvider?) : this(WeakReference(restored)) {
        this.restored = restored
    }

    private var restored: DLYDataProvider? = null

    private var cachedSize: Long = 0

    internal val password: String?
        get() {
            synchronized(this) {
                val dlyArchive = dlyData.get()
                if (dlyArchive != null) {
                    // No password is given for a closed or unencrypted archive.
                    if (!dlyArchive.isOpen() || dlyArchive.isUnCrypted()) {
                        return null
                    }
                    // The native password bytes are decoded as UTF-8.
                    return JNICore.getPassword(dlyArchive.dlyArchive).toString(Charsets.UTF_8)
                }
                return null
            }
        }

    override fun getSize(): Long {
        synchronized(this) {
            // A result of 0 is not cached, so a later call retries, while a native size of 1024 is
            // kept and later returned without another call.
            if (cachedSize <= 0) {
                val dlyArchive = dlyData.get()
                if (dlyArchive != null && dlyArchive.isOpen()) {
                    val fileSize = JNICore.getFileSize(dlyArchive.dlyArchive).toLong()
                    cachedSize = fileSize
                    return fileSize
                }
                return 0
            } else {
                return cachedSize
            }
        }
    }

    override fun getUid(): String {
        synchronized(this) {
            // DataProvider needs a non-null uid, so an empty string is returned when no archive is
            // reachable.
            return dlyData.get()?.documentUid()?:""
        }
    }

    override fun read(offset: Long, size: Long): ByteArray {
        synchronized(this) {
            dlyData.get()?.let {
                // A closed archive yields an empty array instead of a native read.
                return if ((!it.isOpen() || it.dlyArchive == 0L))
                    ByteArray(0)
                else
                    JNICore.getFileReadBlock(it.dlyArchive, size.toInt(), offset.toInt())
            } ?: return ByteArray(0)
        }
    }

    override fun getTitle(): String? {
        return null
    }

    override fun release() {
        synchronized(this) {
            if (dlyData.get() != null){
                // Closing here ends the archive for any other holder of the same DLYDataProvider
                // as well.
                dlyData.get()?.close()
            }
            dlyData.clear()
            // Dropping the strong reference lets an archive restored from a parcel be collected.
            restored = null
        }
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        // Once the archive is collected or released a null is written, and the copy reads nothing.
        parcel?.writeParcelable(dlyData.get(), flags)
        parcel?.writeLong(cachedSize)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DlyPdfDataProvider> {
        override fun createFromParcel(parcel: Parcel): DlyPdfDataProvider {
            return DlyPdfDataProvider(parcel)
        }

        override fun newArray(size: Int): Array<DlyPdfDataProvider?> {
            return arrayOfNulls(size)
        }
    }
}

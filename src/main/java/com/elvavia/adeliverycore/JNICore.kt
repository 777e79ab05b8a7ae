/*
 * Singleton bridge to the native anDeliveryCore library, plus Kotlin code that manages a
 * per-install device identifier. Archive functions take the Long handle returned by openArchive,
 * and closeArchive takes that same handle. Device identity is kept in the default
 * SharedPreferences under "UniqueLocalDeviceIdentifier" and "extern_id". Those preferences are
 * reached through the Context returned by the native getGlobalContext. The stored id feeds both
 * the device signature and the encrypted token, and deviceToken is the entry point that checks or
 * creates that id before it builds the token.
 */
package com.elvavia.adeliverycore

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.elvavia.adeliverycore.exceptions.DeviceIdentifierException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object JNICore {

	/**
	 * Sets how much openArchive loads. It is passed to native code as its ordinal, so NONE is 0,
	 * MINIMAL is 1 and FULL is 2; reordering the constants changes what native code receives.
	 */
	enum class DlyArchiveOpenType {
		/**
		 * Open the file but don't load any infos (title, uid,
		 * fileName ...)
		 */
		NONE,
		/**
		 * Open the file and load hot infos (title, uid,
		 * fileName ...)
		 */
		MINIMAL,
		/**
		 * Open the file and load all content page and check (a lot slower)
		 */
		FULL
	}

    /**
     * Runs on first access to JNICore, so the library is loaded before any external function below
     * can be called. If the library is missing, System.loadLibrary throws UnsatisfiedLinkError
     * here.
     */
    init {
        System.loadLibrary("anDeliveryCore")
    }

    /**
     * Native call. A null result becomes an empty string in getDeviceSignature.
     */
    private external fun generateDeviceSignature(deviceID: String?): ByteArray?
    private external fun applyDRMblock(
        filepath: String,
        drmblock: ByteArray,
        format: Int,
        signatures: Array<String?>,
        tmppath: String
    ): Boolean

	// Retourne une clé qui pourra servir pour identifier l'archive
	private external fun openArchive(filePath: String, openArchiveType: Int): Long

	external fun closeArchive(docHandle: Long)

    external fun zipSubFileOpen(docHandle: Long): Int
    external fun zipSubFileGetSize(docHandle: Long): Int
    external fun zipSubFileReadFile(docHandle: Long, fileIndex: Int): ByteArray
    external fun zipSubFileClose(docHandle: Long)

	external fun zipSubFileContains(docHandle: Long, filePath: String): Int
	external fun zipSubFileGetFileIndex(dochandle: Long, filepath: String): Int

	external fun zipSubFileGetNbFiles(docHandle: Long): Int
    external fun zipSubFileGetFileUnCompressedSize(docHandle: Long, fileIndex: Int): Int
    external fun zipSubFileGetFileCompressedSize(docHandle: Long, fileIndex: Int): Int
    external fun zipSubFileGetFilePath(docHandle: Long, fileIndex: Int): ByteArray

	external fun zipSubFileFindFileIndexStartingBy(docHandle: Long, startingString: String, start: Int, exact: Boolean): Int
	external fun zipSubFileStreamStart(docHandle: Long, fileIndex: Int, bufferSize: Int): Long
	external fun zipSubFileStreamGetBufferSize(docHandle: Long): Int
	external fun zipSubFileStreamGetBuffer(docHandle: Long): ByteArray
	external fun zipSubFileStreamNext(docHandle: Long): Boolean
    external fun zipSubFileStreamLeft(docHandle: Long): Int
    external fun zipSubFileStreamSize(docHandle: Long): Int
    external fun zipSubFileStreamEnd(docHandle: Long)

	external fun releaseZipSubFile(docHandle: Long)

	external fun openResult(docHandle: Long): Int
    external fun fileMd5(filePath: String): ByteArray
    external fun bytesMd5(bytes: ByteArray): ByteArray

	external fun getTitle(docHandle: Long): ByteArray
	external fun getUid(docHandle: Long): ByteArray
    external fun getDocumentFileName(docHandle: Long): ByteArray
    external fun getNumberOfPages(docHandle: Long): Int
    external fun getFormat(docHandle: Long): Int
    external fun getPassword(docHandle: Long): ByteArray
    external fun getIsLeftToRight(docHandle: Long): Boolean
    external fun getThumbNail(docHandle: Long, pagePos: Int): ByteArray
    external fun getFile(docHandle: Long, id: String): ByteArray
    external fun isUncrypt(docHandle: Long): Boolean
    external fun getSummary(docHandle: Long): Int
    external fun checkAuthorizedAllBonus(docHandle: Long): Boolean
    external fun getFileReadBlock(docHandle: Long, offset: Int, blocksize: Int): ByteArray
    external fun getFileSize(docHandle: Long): Int
    external fun getEndDate(docHandle: String): ByteArray
    external fun encryptJdly(docHandle: String): ByteArray
    external fun getScramblingVersion(docHandle: String): Int
    external fun checkEndDate(docHandle: String): Boolean

	external fun subFileOpen(docHandle: Long): Int
	external fun subFileClose(docHandle: Long)
	external fun subFileRead(docHandle: Long, pos: Int, blockSize: Int): ByteArray
	external fun subFileGetSize(docHandle: Long): Int

	external fun releaseSubFile(docHandle: Long): Int
	external fun getZipSubFile(docHandle: Long, fileName: String): Long

	external fun getGlobalContext(): Any
	external fun resetMachineIdentifier()

	/**
	 * Has an empty body, but calling it forces the object's init block to run and so loads the
	 * library.
	 */
	fun init() {
	}

	/**
	 * Public overload that converts the enum to its ordinal for the private native openArchive.
	 */
	fun openArchive(filePath: String, openArchiveType: DlyArchiveOpenType): Long {
		return openArchive(filePath, openArchiveType.ordinal)
	}

    /**
     * Signs whatever id is stored in preferences when this is called, not an id given by the
     * caller. If native code returns null, the result is "".
     */
    fun getDeviceSignature(): String =
        String(generateDeviceSignature(getLocalDeviceId()) ?: ByteArray(0))

    /**
     * Always supplies exactly one signature, this device's, to the native call.
     */
    fun applyDRMblock(filepath: String, drmblock: ByteArray, format: Int, tmppath: String): Boolean {
        return applyDRMblock(filepath, drmblock, format, arrayOf(getDeviceSignature()), tmppath)
    }

    /**
     * Written into every token under "sgn_ver".
     */
    private const val SGN_VER = "6.0"
    /**
     * Set or generate a local device id and return the encrypted device token.
     * The identifier must not be longer than 255 characters and must not differ from the one already stored.
     *
     * @param deviceID [String]
     * @return ENC_JDLY_CREDENTIALS
     */
    @Throws(DeviceIdentifierException::class, JSONException::class)
    fun deviceToken(deviceID: String?): String {
        // Checked before any preference access, so an id of 256 or more characters throws and is
        // never stored.
        if (deviceID != null && deviceID.length > 255)
            throw DeviceIdentifierException("The device id must not be greater than 255 characters")
        // Must run before generateToken, because generateToken reads the id that this call stores.
        checkDeviceId(deviceID)
        return generateToken()
    }
    
    /**
     * Contrôle les identifiants du périphérique.
     * @param deviceID [String?] l'identifiant du périphérique
     * @throws DeviceIdentifierException
     */
    @Throws(DeviceIdentifierException::class)
    private fun checkDeviceId(deviceID: String?) {
        // Three cases: an id is already stored; none is stored and the caller gave none; none is
        // stored and the caller gave one.
        val uniqueID = getLocalDeviceId()
        when {
            uniqueID != null -> {
                // A null deviceID keeps the stored id. Only a non-null value that differs from it
                // throws.
                if (deviceID != null && deviceID != uniqueID)
                    throw DeviceIdentifierException("DeviceId has changed")
            }
            deviceID == null -> {
                // A fresh random UUID is stored and flagged as not external.
                storageDeviceId(generateDeviceId(), false)
            }
            else -> {
                // The caller's id is stored and flagged external, so isExternalId later returns
                // true.
                storageDeviceId(deviceID, true)
            }
        }
    }

    /**
     * True only when "extern_id" holds exactly "true". A missing key gives false.
     */
    internal fun isExternalId(): Boolean {
        return getValueIntoPreferenceManager("extern_id")?.run {
            this == true.toString()
        } ?: false
    }

    fun getLocalDeviceId(): String? {
        return getValueIntoPreferenceManager("UniqueLocalDeviceIdentifier")
    }

    private fun generateDeviceId(): LocalUniqueIdentifier {
        return UUID.randomUUID().toString()
    }

    private fun storageDeviceId(uid: LocalUniqueIdentifier, isExternalId: Boolean) {
        saveValueIntoPreferenceManager("UniqueLocalDeviceIdentifier", uid)
        saveValueIntoPreferenceManager("extern_id", isExternalId.toString())
    }

    @Throws(JSONException::class)
    fun generateToken(): String {
        // Example result: {"id":"<stored id>","sgn":"<signature>","sgn_ver":"6.0"}. The id is read
        // from preferences, not taken from the caller.
        val credentials = JSONObject().apply {
            put("id", getLocalDeviceId())
            put("sgn", getDeviceSignature())
            put("sgn_ver", SGN_VER)
        }
        // The native call encrypts the JSON text, and its bytes are decoded with the platform
        // default charset.
        return String(encryptJdly(credentials.toString()))
    }

    /**
     * Each call uses its own editor and apply, so storageDeviceId's two keys are written
     * separately. apply updates the in-memory preferences at once, so a read right after sees the
     * new value.
     */
    fun saveValueIntoPreferenceManager(key: String, value: String) {
        // The cast throws ClassCastException if getGlobalContext returns something other than a
        // Context; the same holds for getValueIntoPreferenceManager.
        val sp = PreferenceManager.getDefaultSharedPreferences(getGlobalContext() as Context)
        val editor = sp.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Returns null when the key was never written.
     */
    fun getValueIntoPreferenceManager(key: String): String? {
        val sp = PreferenceManager.getDefaultSharedPreferences(getGlobalContext() as Context)
        return sp.getString(key, null)
    }


}

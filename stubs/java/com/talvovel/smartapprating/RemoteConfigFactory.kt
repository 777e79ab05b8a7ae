// Replacement for the maker's rating popup library (com.talvovel.smartapprating), written from its caller
// (EpresseApplication_ext.kt): reads the remote settings of the rating popup and keeps them in the app's preferences.
package com.talvovel.smartapprating

import android.content.SharedPreferences
import com.talvovel.smartapprating.bo.Configuration
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The settings are the JSON object of [Configuration], read from the URL of the system property [CONFIGURATION_URL_PROPERTY].
 *
 * @param maxConfigCacheDuration the age in milliseconds under which the kept settings are not read again
 * @param synchronousTimeoutDuration the connection and read time-out in milliseconds
 */
class RemoteConfigFactory(val maxConfigCacheDuration: Long, val synchronousTimeoutDuration: Long) {

    companion object {
        const val CONFIGURATION_URL_PROPERTY = "smartapprating.config.url"
    }

    /** Reads the settings again when they are too old; a failure throws and keeps the previous ones. */
    @Throws(IOException::class)
    fun fetch(preferences: SharedPreferences) {
        val age = System.currentTimeMillis() - preferences.getLong(SmartAppRatingManager.REMOTE_CONFIGURATION_TIME, 0)
        if (preferences.contains(SmartAppRatingManager.REMOTE_CONFIGURATION) && age < maxConfigCacheDuration) {
            return
        }
        val url = System.getProperty(CONFIGURATION_URL_PROPERTY)
        if (url.isNullOrEmpty()) {
            return
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = synchronousTimeoutDuration.toInt()
        connection.readTimeout = synchronousTimeoutDuration.toInt()
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("The rating settings answered ${connection.responseCode}")
            }
            val text = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            // Rejects what is no JSON object
            JSONObject(text)
            preferences.edit().putString(SmartAppRatingManager.REMOTE_CONFIGURATION, text)
                .putLong(SmartAppRatingManager.REMOTE_CONFIGURATION_TIME, System.currentTimeMillis()).apply()
        } finally {
            connection.disconnect()
        }
    }

    fun getConfiguration(preferences: SharedPreferences): Configuration? =
        preferences.getString(SmartAppRatingManager.REMOTE_CONFIGURATION, null)?.let {
            try {
                Configuration(JSONObject(it))
            } catch (exception: Exception) {
                null
            }
        }

}

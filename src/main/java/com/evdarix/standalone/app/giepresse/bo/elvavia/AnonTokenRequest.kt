/*
 * Builds the request body used to obtain an anonymous token: a fixed app id and secret plus a
 * DeviceAuth describing the device. The companion factory reads android.os.Build to fill the
 * DeviceAuth, and the caller supplies only the encrypted value, which is wrapped in a Token.
 */
package com.evdarix.standalone.app.giepresse.bo.elvavia

import android.os.Build
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable

/**
 * Unknown keys are skipped on read, and null properties are left out of the written JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
data class AnonTokenRequest(

        @JsonProperty("app_id")
        val appId: Int = 286,

        @JsonProperty("app_secret")
        val appSecret: String = "YOUR_APP_SECRET",

        @JsonProperty("device_auth")
        val deviceAuth: DeviceAuth) : Serializable {

    companion object {
        fun createTokenRequest(cryptValue: String): AnonTokenRequest {
            val sdkVersion = Build.VERSION.RELEASE
            // For example, brand B, model M and release 13 give "B M Android 13", while os gets
            // only "Android 13".
            val deviceKey = "${Build.BRAND} ${Build.MODEL} Android $sdkVersion"
            // Only deviceAuth is passed, so appId and appSecret take their defaults.
            return AnonTokenRequest(deviceAuth =
                                        DeviceAuth(
                                                description = deviceKey,
                                                os = "Android $sdkVersion",
                                                token = Token(cryptValue = cryptValue)

                                        )
            )
        }
    }
}

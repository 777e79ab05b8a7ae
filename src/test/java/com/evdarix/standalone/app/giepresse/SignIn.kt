package com.evdarix.standalone.app.giepresse

import com.evdarix.standalone.app.giepresse.db.AccessToken
import com.evdarix.standalone.app.giepresse.db.User
import com.evdarix.standalone.app.giepresse.db.UserDatabase
import com.evdarix.standalone.app.giepresse.db.UserType
import com.evdarix.standalone.app.giepresse.ws.TokenProvider
import fr.epresse.android.server.KioskServer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.koin.java.KoinJavaComponent
import org.robolectric.RuntimeEnvironment

/**
 * Test side of the log-in: posts the server's log-in form (data.json's users) and does what the log-in page's bridge
 * does with the "signed_in" payload (AbstractWebViewFragment): the ext token to the token provider, the user to db/.
 */
object SignIn {
    fun asUser(email: String, password: String) {
        // Called only for its effect: the Application, and with it Koin, must exist before the
        // lookups below.
        RuntimeEnvironment.getApplication()
        val connection = URL(KioskServer.ensureStarted().baseUrl() + "/www.newsstand.example/webviews/connexion?format=json")
            .openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            // Form-encoded body; each value is URL-encoded, so an @ or & in the email or password
            // keeps the fields apart.
            it.write("email=${URLEncoder.encode(email, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}".toByteArray())
        }
        val json = JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        // optString and optBoolean do not throw on a missing field, so a refused log-in stores
        // defaults rather than failing here.
        KoinJavaComponent.get<TokenProvider>(TokenProvider::class.java).setEpresseToken(AccessToken.createEpresseToken(json.optString("ext_token")))
        KoinJavaComponent.get<UserDatabase>(UserDatabase::class.java)
            .setUser(User(json.optString("epresse_id"), json.optBoolean("finale"), json.optString("reminder_token"), UserType.UNKNOWN))
    }

}


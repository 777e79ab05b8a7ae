package com.evdarix.standalone.app.giepresse.ws

import com.evdarix.standalone.app.giepresse.SignIn
import com.evdarix.standalone.app.giepresse.db.TokenDatabase
import fr.epresse.android.AppTest
import fr.epresse.android.server.KioskServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

/** A signed-in call gets the anonymous and user tokens, stores them, takes a rolled one, and renews them on a 401. */
@RunWith(RobolectricTestRunner::class)
class TokensTest : AppTest() {

    /**
     * Looked up on each use, since Koin's context is stopped and rebuilt between tests.
     */
    private val tokens get() = KoinJavaComponent.get<TokenProvider>(TokenProvider::class.java)
    private val stored get() = KoinJavaComponent.get<TokenDatabase>(TokenDatabase::class.java)

    @Test
    fun tokensAreFetchedStoredRolledAndRenewedOnA401() {
        val server = KioskServer.ensureStarted()
        SignIn.asUser("alice@example.org", "alice-secret")
        val services = WebServicesWrapper.getElvaviaServicesInstance()

        assertEquals(1, services.getUserInfo()?.subscriptions?.size)
        // The stored tokens are read inside runBlocking, as their accessors suspend.
        val anonymous = runBlocking { stored.getAnonToken() }!!.token
        val user = runBlocking { stored.getAuthToken() }!!.token
        assertEquals(anonymous, tokens.getAnonToken()?.token)
        assertEquals(user, tokens.getAuthToken()?.token)

        // Past half its life the server rolls the user token: the answer's x-user-token is stored
        server.advanceTime(1801)
        assertEquals(1, services.getUserInfo()?.subscriptions?.size)
        val rolled = runBlocking { stored.getAuthToken() }!!.token
        assertNotEquals(user, rolled)

        // Past its life the call is refused: the tokens are renewed (through the reminder token) and the call retried
        server.advanceTime(3601)
        assertEquals(1, services.getUserInfo()?.subscriptions?.size)
        assertNotEquals(rolled, runBlocking { stored.getAuthToken() }!!.token)
        // The renewal replaces the anonymous token as well, not only the user one.
        assertNotEquals(anonymous, runBlocking { stored.getAnonToken() }!!.token)
    }
}

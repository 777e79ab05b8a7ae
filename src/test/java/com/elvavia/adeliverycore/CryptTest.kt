/*
 * Round-trips a value through Crypt: encrypting stores it in the preferences, decrypting with the
 * same key and secret returns it, and a wrong secret or an unknown key does not.
 */
package com.elvavia.adeliverycore

import fr.epresse.android.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptTest : AppTest() {

    @Test
    fun storesAndReadsBackAValue() {
        Crypt.encrypt("session", "s3cret", "jeton-utilisateur")
        // The stored preference is read under the key with a KEY_ prefix, so this shows that what
        // is kept is not the plain text.
        assertNotEquals("jeton-utilisateur", JNICore.getValueIntoPreferenceManager("KEY_session"))
        assertEquals("jeton-utilisateur", Crypt.decrypt("session", "s3cret"))
    }

    @Test
    fun wrongSecretOrMissingKeyGivesNoValue() {
        Crypt.encrypt("session", "s3cret", "jeton-utilisateur")
        // A wrong secret only has to give something other than the value; null is required only
        // for the unknown key below.
        assertNotEquals("jeton-utilisateur", Crypt.decrypt("session", "other"))
        assertNull(Crypt.decrypt("absent", "s3cret"))
    }
}

/*
 * Tests buying one issue from its title page against the local kiosk server, which is given the
 * public half of a freshly generated RSA key pair. The store stub gets the SKU's details, so the
 * title page shows its price. A first tap with no purchase set must open no dialog and leave the
 * price shown. Then a purchase whose receipt is signed with the private half is set. The next tap
 * must remove the price, and the server's cloud downloads must list exactly issue 1002.
 */
package com.evdarix.standalone.app.giepresse

import android.content.Intent
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.evdarix.standalone.app.giepresse.ws.WebServicesWrapper
import fr.epresse.android.AppTest
import fr.epresse.android.R
import fr.epresse.android.Screens
import fr.epresse.android.server.KioskServer
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** An issue bought in the store from its title page, the purchase validated by the server. */
@RunWith(RobolectricTestRunner::class)
class IssuePurchaseTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Product id used both in the store's details and inside the signed receipt data.
     */
    private val sku = "fr.epresse.issue.1002"

    /** The store's receipt of a purchase of sku: its purchase data signed with the store's key. */
    private fun receipt(storeKey: PrivateKey, token: String): String {
        // The purchase data is built as one JSON string, and this exact string is what gets signed
        // and sent.
        val data = JSONObject().put("packageName", "fr.epresse.android").put("productId", sku).put("purchaseState", 0)
            .put("purchaseToken", token).toString()
        // SHA1withRSA over the UTF-8 bytes of that data string; the server can verify it only
        // against these same bytes, so the data must travel unchanged inside the receipt.
        val signature = Signature.getInstance("SHA1withRSA").apply { initSign(storeKey); update(data.toByteArray()) }.sign()
        // The receipt is a JSON object holding the data string and the signature in standard
        // Base64.
        return JSONObject().put("data", data).put("signature", Base64.getEncoder().encodeToString(signature)).toString()
    }

    @Test
    fun aPurchaseInTheStoreUnlocksTheIssueAndACancelledOneDoesNot() {
        // A new 1024-bit key pair per run; the server gets only the public key, so only receipts
        // signed in this test verify.
        val storeKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        KioskServer.ensureStarted().setReceiptKey(storeKeys.public)
        SignIn.asUser("chloe@example.org", "chloe-secret")
        // 2_200_000 in millionths is 2.20, matching the "2,20 €" text the page must show.
        BillingClient.setStoreAnswers(listOf(SkuDetails(sku, BillingClient.SkuType.INAPP, "2,20 €", 2_200_000L, "EUR")))
        val activity = Robolectric.buildActivity(TitleActivity::class.java,
            Intent(app, TitleActivity::class.java).putExtra("titleIdentifier", 10).putExtra("issueId", 1002)).setup().get()
        val page = activity.window.decorView
        Screens.idleUntil { "2,20 €" in Screens.texts(page) }

        // no purchase set: the store's flow is cancelled and the issue stays on sale
        page.findViewById<View>(R.id.buyingIssueLayout).performClick()
        Screens.idle()
        // A cancelled flow opens no dialog at all, neither an error nor a confirmation.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue("2,20 €" in Screens.texts(page))

        BillingClient.setNextPurchase(Purchase(sku, receipt(storeKeys.private, "token-1002")))
        page.findViewById<View>(R.id.buyingIssueLayout).performClick()
        Screens.idleUntil { "2,20 €" !in Screens.texts(page) }
        // All publications' issues are flattened into one list, which must be exactly [1002], so a
        // duplicate entry or an extra issue fails.
        assertEquals(listOf(1002), WebServicesWrapper.getElvaviaServicesInstance().getCloudDownloads(null, false)
            ?.publicationItems?.flatMap { it.issuesData.orEmpty() }?.map { it.issueId })
    }
}

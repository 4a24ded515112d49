/*
 * Reads Purchase objects from a subscription json that may hold a purchase object. It checks the
 * fields read, writing back through writeJson, equality and the failures on missing data.
 */
package purchase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.json.JsonUtil

class PurchaseTest {
    /**
     * With a null purchase the purchase key is left out, so the subscription holds only the
     * signature.
     */
    private fun subscription(purchase: String?) = JsonUtil.parse(
        """{"subscription": {"signature": "sig"${purchase?.let { ", \"purchase\": $it" } ?: ""}}}"""
    )!!

    private fun read(purchase: String?) = Purchase().apply { readSubscription(subscription(purchase)) }

    /**
     * Holds purchaseState and acknowledged, which the checks below never read, so the round trip
     * shows such fields are kept.
     */
    private val purchaseJson = """{"orderId": "GPA.1", "productId": "year", "purchaseState": 0,
        "purchaseToken": "tok", "autoRenewing": true, "acknowledged": true}"""

    @Test
    fun readWriteAndCompare() {
        val purchase = read(purchaseJson)
        assertEquals("GPA.1", purchase.orderId)
        assertEquals("year", purchase.sku)

        // writeJson adds a subscription object to the map it is given.
        val out = LinkedHashMap<String, JsonElement>()
        purchase.writeJson(out)
        val written = out["subscription"]!!.jsonObject
        assertEquals("sig", JsonUtil.findString(written, "signature"))
        // The purchase goes back as it came, with the fields that were not read.
        assertEquals(JsonUtil.parseElement(purchaseJson), written["purchase"])

        assertTrue(purchase == read(purchaseJson))
        // "token" wins over "purchaseToken"; a missing autoRenewing reads as false.
        assertNotEquals(purchase, read(purchaseJson.replace("\"purchaseToken\"", "\"token\": \"other\", \"purchaseToken\"")))
        assertNotEquals(purchase, read(purchaseJson.replace("\"autoRenewing\": true,", "")))
    }

    @Test
    fun missingOrderIdOrPurchaseFails() {
        // A purchase without orderId makes readSubscription throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { read("""{"productId": "year"}""") }

        // Without a purchase json, writeJson writes the fields, and orderId was never read.
        val empty = read(null)
        val out = LinkedHashMap<String, JsonElement>()
        assertThrows(UninitializedPropertyAccessException::class.java) { empty.writeJson(out) }
        // The signature is already in out when writeJson throws, so it is written before orderId
        // is touched.
        assertEquals("sig", JsonUtil.findString(out["subscription"] as JsonObject, "signature"))
    }
}

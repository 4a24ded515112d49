/*
 * Holds one store purchase, read from and written to a map whose "subscription" entry holds a
 * "signature" and a nested "purchase". readSubscription keeps the nested purchase as JSON text
 * alongside the parsed fields. writeJson prefers that text, so a round trip keeps fields this
 * class does not model. orderId and sku are lateinit: reading them, equals, and writeJson's
 * fallback branch throw unless they were set first.
 */
package purchase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtil

class Purchase {
    private var json: String? = null
    private var packageName: String? = null
    private var purchaseState: Int = -1
    private var signature: String? = null
    private var purchaseId: String? = null
    private var autoRenewing: Boolean = true

    lateinit var orderId: String

    lateinit var sku: String

    private var token: String? = null

    private fun readPurchase(p: JsonElement) {
        // Both orderId and productId are required; if productId is missing, checkNotNull throws
        // after orderId has already been assigned.
        orderId = checkNotNull(JsonUtil.findString(p, "orderId"))
        sku = checkNotNull(JsonUtil.findString(p, "productId"))
        packageName = JsonUtil.findString(p, "packageName")
        // A missing purchaseState reads as -1, and a missing autoRenewing becomes false even
        // though the field starts as true.
        purchaseState = JsonUtil.getInt(p, "purchaseState", -1)
        // "token" is preferred, with "purchaseToken" used when it is absent.
        token = JsonUtil.findString(p, "token") ?: JsonUtil.findString(p, "purchaseToken")
        purchaseId = JsonUtil.findString(p,"purchaseId")
        autoRenewing = JsonUtil.getBoolean(p, "autoRenewing", false)
    }

    fun readSubscription(p: JsonObject) {
        val s = JsonUtil.findElement(p, "subscription")
        signature = JsonUtil.findString(s, "signature")
        val purchase = JsonUtil.findElement(s, "purchase")
        if (purchase != null) {
            readPurchase(purchase)
        }
        // The nested purchase is kept as text so writeJson can write it back unchanged.
        json = JsonUtil.toJsonString(purchase)

    }

    // Writes the original purchase json when present, otherwise the known fields.
    fun writeJson(p: MutableMap<String, JsonElement>) {
        // The "subscription" map is reused if present, so other keys in it are kept.
        val subscription = JsonUtil.getOrCreateMap(p, "subscription")
        JsonUtil.setString(subscription, "signature", signature)
        if (json != null) {
            subscription["purchase"] = JsonUtil.parseElement(json!!)
        }
        else {
            val purchase = JsonUtil.getOrCreateMap(subscription, "purchase")
            JsonUtil.setString(purchase, "orderId", orderId)
            JsonUtil.setString(purchase, "productId", sku)
            JsonUtil.setString(purchase, "purchaseId", purchaseId)
            JsonUtil.setInt(purchase, "purchaseState", purchaseState)
        }

    }

    /**
     * Equality compares the parsed purchase fields only; signature, packageName and the stored
     * JSON text are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Purchase) return false
        return sku == other.sku &&
                orderId == other.orderId &&
                autoRenewing == other.autoRenewing &&
                purchaseState == other.purchaseState &&
                token == other.token &&
                purchaseId == other.purchaseId


    }

    override fun hashCode(): Int {
        return json.hashCode()
    }

    override fun toString(): String {
        return "Purchase. Json: $json"
    }

}

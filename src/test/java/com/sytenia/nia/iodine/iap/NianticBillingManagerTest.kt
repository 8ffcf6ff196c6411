/*
 * The test passes itself to NianticBillingManager as its callback sink, so each callback appends a
 * short string to got, and expect compares the exact sequence. Products come from the IapHelper
 * catalogue. Store answers come either from manager calls or from calling the provider's payment
 * listener directly, reached by reflection. The main looper is idled while waiting, because
 * callbacks can arrive from the ContextService looper's thread.
 */
package com.sytenia.nia.iodine.iap

import android.content.pm.PackageInfo
import android.os.Looper
import com.calrarix.holoholo.libholoholo.unity.UnityMainActivity
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.ErrorVo
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import com.sytenia.nia.contextservice.ContextService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import java.util.Collections.synchronizedList

/** The test is the game: it records every callback the billing manager makes. */
@RunWith(RobolectricTestRunner::class)
class NianticBillingManagerTest : NianticBillingManager.CSharpCallbacks {
    /**
     * Synchronized because callbacks can be appended from another thread while the test thread
     * reads.
     */
    private val got = synchronizedList(mutableListOf<String>())

    @Before
    fun setUp() = IapHelper.clearCatalogue()

    /** Waits (bounded, idling the main looper where the store answers) for exactly these callbacks. */
    private fun expect(vararg e: String) {
        val end = System.currentTimeMillis() + 5000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (got.size < e.size && System.currentTimeMillis() < end)
        // One more idle lets any extra callback arrive, so it shows up as a mismatch.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(e.toList(), got.toList())
        got.clear()
    }

    /**
     * init:true means InitCompleteCallback ran on the ContextService looper.
     */
    private fun manager() = NianticBillingManager(getApplication(), this).apply { initialize(); expect("init:true") }

    private fun listener(m: NianticBillingManager): SamsungBillingProvider.PaymentAdapterListener {
        // Reads a private field by reflection, so these tests depend on both field names.
        fun field(o: Any, n: String) = o.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(o)
        return field(field(m, "inAppBillingProvider"), "mPaymentAdapterListener") as SamsungBillingProvider.PaymentAdapterListener
    }

    @Test
    fun init() {
        manager()
    }

    @Test
    fun availability() {
        // Billing counts as available only once the store's app package is installed.
        assertFalse(NianticBillingManager(getApplication(), this).isBillingAvailable)
        shadowOf(getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.sec.android.app.samsungapps" })
        assertTrue(NianticBillingManager(getApplication(), this).isBillingAvailable)
    }

    @Test
    fun items() {
        IapHelper.addProduct(ProductVo("a", "A", "dA", 2.5, "2.50 USD", "USD"))
        IapHelper.addProduct(ProductVo("b", "B", "dB", 0.25, "0.25 EUR", "EUR"))
        manager().getPurchasableItems(arrayOf("b", "x", "a"))
        // Items come in request order with the unknown x dropped, and prices become micros: 0.25
        // gives 250000 and 2.5 gives 2500000. A log line then reports the owned products found.
        expect("items:b|B|dB|250000|0.25 EUR|EUR, a|A|dA|2500000|2.50 USD|USD", "Found 0 owned products")
    }

    @Test
    fun unpaid() {
        val m = manager()
        m.purchaseVendorItem("a", "u")
        // With nothing paid, the purchase ends with result 2 and no transaction left open.
        expect("result:2")
        assertFalse(m.isTransactionInProgress)
    }

    @Test
    fun paidThenConsumed() {
        val m = manager()
        // A payment with error code 0 and a purchase reports the item with its price in micros.
        listener(m).onPayment(ErrorVo(0), PurchaseVo("a", "p1", 2.5, "USD", "{}"))
        expect("item:a,{},p1,USD,2500000")
        m.redeemReceiptResult("p1", true, "p1")
        expect("consume:false")
    }

    @Test
    fun storeAnswers() {
        val l = listener(manager())
        // Error code 3, and code 0 without a purchase, both give result 1.
        l.onPayment(ErrorVo(3), null)
        l.onPayment(ErrorVo(0), null)
        // Owned products are logged by count, then each is reported as an item.
        l.onGetOwnedProducts(ErrorVo(0), arrayListOf(OwnedProductVo("b", "p2", 0.25, "EUR", "{}")))
        // A consume answer with code 0 reports true even for an empty list.
        l.onConsumePurchasedItems(ErrorVo(0), arrayListOf())
        expect("result:1", "result:1", "Found 1 owned products", "item:b,{},p2,EUR,250000", "consume:true")
    }

    @Test
    fun purchaseActivityWithoutProvider() {
        val a = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        assertEquals(UnityMainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    override fun InitCompleteCallback() {
        got += "init:" + (Looper.myLooper() == ContextService.getServiceLooper())
    }

    override fun OnConnectionStateChangedCallback(isConnected: Boolean) {
        got += "connected:$isConnected"
    }

    override fun GetPurchasableItemsCallback(itemDetails: ArrayList<PurchasableItemDetails>) {
        got += "items:" + itemDetails.joinToString {
            with(it) { "$itemId|$itemName|$itemDescription|$priceMicros|$priceString|$currencyCode" }
        }
    }

    override fun PurchaseResultCallback(result: Int) {
        got += "result:$result"
    }

    override fun IapLogHandlerCallback(level: Int, message: String) {
        // Only messages about owned products are kept, so other logging does not disturb
        // expectations.
        if ("owned" in message) got += message
    }

    override fun PurchaseItemCallback(vendorItemId: String, jsonString: String, purchaseId: String, currency: String, locMicros: Long) {
        got += "item:$vendorItemId,$jsonString,$purchaseId,$currency,$locMicros"
    }

    override fun RecordPurchaseCallback(vendorItemId: String, jsonString: String, purchaseId: String, consumable: Int, locPrice: Float) {
        // No test expects this, so any call to it makes the next expect fail.
        got += "record:$vendorItemId"
    }

    override fun ConsumePurchaseCallback(result: Boolean) {
        got += "consume:$result"
    }
}

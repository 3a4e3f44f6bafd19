package kb2.soft.carexpenses.billing

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The in-app products of the app as Google Play billing reports them: their details (title,
 * price, description) and, per SKU, whether it is purchased. All answers come from the Play
 * billing client; while it is not connected (no Play Store on the device, billing unavailable)
 * no SKU has details, none can be bought and none is purchased.
 *
 * A purchase counts once Play reports it as PURCHASED (pending ones do not). New purchases are
 * acknowledged through the client, as Play requires within three days; a purchase that could not
 * be acknowledged yet stays PURCHASED and is acknowledged on a later refresh.
 */
class BillingDataSource(
    application: Application,
    private val defaultScope: CoroutineScope,
    knownInappSkus: Array<String>,
) : LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    private enum class SkuState {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    private val knownInappSkus: List<String> = knownInappSkus.toList()

    private val skuStateMap: MutableMap<String, MutableStateFlow<SkuState>> = HashMap()
    private val skuDetailsMap: MutableMap<String, MutableStateFlow<ProductDetails?>> = HashMap()

    // The latest purchase seen for each SKU, for its token when it is consumed
    private val purchaseMap: MutableMap<String, Purchase> = HashMap()

    private val newPurchaseFlow = MutableSharedFlow<List<String>>(extraBufferCapacity = 1)
    private val purchaseConsumedFlow = MutableSharedFlow<List<String>>()
    private val billingFlowInProcessState = MutableStateFlow(false)

    private var billingSetupComplete = false
    private var reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
    private val handler = Handler(Looper.getMainLooper())

    private val billingClient: BillingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /** SKUs of each purchase that has just been made (acknowledged or not). */
    val newPurchases: Flow<List<String>> = newPurchaseFlow.asSharedFlow()

    /** SKUs of each purchase that has been consumed. */
    val consumedPurchases: Flow<List<String>> = purchaseConsumedFlow.asSharedFlow()

    /**
     * Whether a purchase screen of Play is open: one value, the state at the time of collection,
     * so both first() and last() give it (callers poll it).
     */
    val billingFlowInProcess: Flow<Boolean>
        get() = flow { emit(billingFlowInProcessState.value) }

    init {
        for (sku in this.knownInappSkus) {
            skuStateMap[sku] = MutableStateFlow(SkuState.SKU_STATE_UNPURCHASED)
            skuDetailsMap[sku] = MutableStateFlow(null)
        }
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        Log.d(TAG, "onBillingSetupFinished: $responseCode ${billingResult.debugMessage}")
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
                billingSetupComplete = true
                defaultScope.launch {
                    queryProductDetails()
                    refreshPurchases()
                }
            }
            // Passing troubles of the Play service: try again later
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT,
            BillingClient.BillingResponseCode.ERROR -> retryBillingServiceConnectionWithExponentialBackoff()
            // BILLING_UNAVAILABLE and the like: this device has no billing, nothing can be bought
            else -> Log.w(TAG, "Billing is not available: $responseCode")
        }
    }

    override fun onBillingServiceDisconnected() {
        billingSetupComplete = false
        retryBillingServiceConnectionWithExponentialBackoff()
    }

    private fun retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed({ billingClient.startConnection(this@BillingDataSource) }, reconnectMilliseconds)
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS)
    }

    /**
     * Whether the SKU is purchased (pending purchases are not).
     */
    fun isPurchased(sku: String): Flow<Boolean> {
        val skuStateFlow = skuStateMap[sku] ?: return flowOf(false)
        return skuStateFlow.map { skuState ->
            skuState == SkuState.SKU_STATE_PURCHASED || skuState == SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
        }
    }

    /**
     * Whether the SKU can be bought: Play has given its details and it is not purchased or
     * pending.
     */
    fun canPurchase(sku: String): Flow<Boolean> {
        val skuDetailsFlow = skuDetailsMap[sku] ?: return flowOf(false)
        val skuStateFlow = skuStateMap[sku] ?: return flowOf(false)
        return skuStateFlow.combine(skuDetailsFlow) { skuState, skuDetails ->
            skuDetails != null && skuState == SkuState.SKU_STATE_UNPURCHASED
        }
    }

    /** The title Play gives the SKU; null while its details are unknown. */
    fun getSkuTitle(sku: String): Flow<String?> {
        val skuDetailsFlow = skuDetailsMap[sku] ?: return flowOf(null)
        return skuDetailsFlow.map { it?.title }
    }

    /** The price of the SKU formatted by Play; null while its details are unknown. */
    fun getSkuPrice(sku: String): Flow<String?> {
        val skuDetailsFlow = skuDetailsMap[sku] ?: return flowOf(null)
        return skuDetailsFlow.map { it?.oneTimePurchaseOfferDetails?.formattedPrice }
    }

    /** The description Play gives the SKU; null while its details are unknown. */
    fun getSkuDescription(sku: String): Flow<String?> {
        val skuDetailsFlow = skuDetailsMap[sku] ?: return flowOf(null)
        return skuDetailsFlow.map { it?.description }
    }

    private suspend fun queryProductDetails() {
        if (knownInappSkus.isEmpty()) return
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(knownInappSkus.map { sku ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            })
            .build()
        val (billingResult, productDetailsList) = suspendCancellableCoroutine<Pair<BillingResult, List<ProductDetails>>> { cont ->
            billingClient.queryProductDetailsAsync(params) { result, list ->
                if (cont.isActive) cont.resume(Pair(result, list))
            }
        }
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "queryProductDetails: ${billingResult.responseCode} ${billingResult.debugMessage}")
            return
        }
        for (productDetails in productDetailsList) {
            val detailsFlow = skuDetailsMap[productDetails.productId]
            if (detailsFlow == null) {
                Log.e(TAG, "Unknown SKU: ${productDetails.productId}")
            } else {
                detailsFlow.value = productDetails
            }
        }
    }

    /**
     * Asks Play for the purchases it holds and updates every SKU from them: SKUs not among them
     * are not purchased. Does nothing while the client is not connected (the states stay as they
     * are).
     */
    suspend fun refreshPurchases() {
        Log.d(TAG, "Refreshing purchases.")
        if (!billingClient.isReady) {
            Log.d(TAG, "Billing client is not ready, purchases not refreshed.")
            return
        }
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val (billingResult, purchases) = suspendCancellableCoroutine<Pair<BillingResult, List<Purchase>>> { cont ->
            billingClient.queryPurchasesAsync(params) { result, list ->
                if (cont.isActive) cont.resume(Pair(result, list))
            }
        }
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Problem getting purchases: ${billingResult.debugMessage}")
            return
        }
        processPurchaseList(purchases, knownInappSkus)
        Log.d(TAG, "Refreshing purchases finished.")
    }

    /**
     * Sets the SKU states from the purchases and acknowledges new ones. With skusToUpdate (a full
     * list from a refresh), the listed SKUs missing from the purchases become unpurchased.
     */
    private fun processPurchaseList(purchases: List<Purchase>, skusToUpdate: List<String>?) {
        val updatedSkus = HashSet<String>()
        for (purchase in purchases) {
            val skus = ArrayList<String>()
            for (sku in purchase.products) {
                if (skuStateMap.containsKey(sku)) {
                    skus.add(sku)
                } else {
                    Log.e(TAG, "Unknown SKU $sku. Check that it matches a SKU of the Play Console.")
                }
            }
            if (skus.isEmpty()) continue
            updatedSkus.addAll(skus)
            for (sku in skus) purchaseMap[sku] = purchase

            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    if (purchase.isAcknowledged) {
                        setSkuState(skus, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED)
                    } else {
                        setSkuState(skus, SkuState.SKU_STATE_PURCHASED)
                        defaultScope.launch {
                            acknowledgePurchase(purchase, skus)
                            newPurchaseFlow.emit(skus)
                        }
                    }
                }
                Purchase.PurchaseState.PENDING -> setSkuState(skus, SkuState.SKU_STATE_PENDING)
                else -> setSkuState(skus, SkuState.SKU_STATE_UNPURCHASED)
            }
        }
        if (skusToUpdate != null) {
            for (sku in skusToUpdate) {
                if (!updatedSkus.contains(sku)) {
                    purchaseMap.remove(sku)
                    setSkuState(listOf(sku), SkuState.SKU_STATE_UNPURCHASED)
                }
            }
        }
    }

    private suspend fun acknowledgePurchase(purchase: Purchase, skus: List<String>) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        val billingResult = suspendCancellableCoroutine<BillingResult> { cont ->
            billingClient.acknowledgePurchase(params) { result ->
                if (cont.isActive) cont.resume(result)
            }
        }
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            setSkuState(skus, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED)
        } else {
            Log.e(TAG, "Error acknowledging purchase $skus: ${billingResult.responseCode} ${billingResult.debugMessage}")
        }
    }

    /**
     * Consumes the purchase of the SKU (it can then be bought again).
     */
    suspend fun consumeInappPurchase(sku: String) {
        val purchase = purchaseMap[sku]
        if (purchase == null) {
            Log.e(TAG, "Unable to consume SKU $sku: no purchase of it is known.")
            return
        }
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        val billingResult = suspendCancellableCoroutine<BillingResult> { cont ->
            billingClient.consumeAsync(params) { result, _ ->
                if (cont.isActive) cont.resume(result)
            }
        }
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Consumption successful for ${purchase.products}")
            val skus = purchase.products.filter { skuStateMap.containsKey(it) }
            for (consumedSku in skus) purchaseMap.remove(consumedSku)
            setSkuState(skus, SkuState.SKU_STATE_UNPURCHASED)
            purchaseConsumedFlow.emit(purchase.products)
        } else {
            Log.e(TAG, "Error while consuming: ${billingResult.debugMessage}")
        }
    }

    private fun setSkuState(skus: List<String>, state: SkuState) {
        for (sku in skus) {
            skuStateMap[sku]?.value = state
        }
    }

    /**
     * Opens the Play purchase screen of the SKU. Needs its details from Play; without them
     * nothing happens.
     */
    fun launchBillingFlow(activity: Activity, sku: String) {
        val productDetails = skuDetailsMap[sku]?.value
        if (productDetails == null) {
            Log.e(TAG, "ProductDetails not found for: $sku")
            return
        }
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                )
            )
            .build()
        val billingResult = billingClient.launchBillingFlow(activity, params)
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            billingFlowInProcessState.value = true
        } else {
            Log.e(TAG, "Billing failed: ${billingResult.responseCode} ${billingResult.debugMessage}")
        }
    }

    /**
     * Play's answer to a purchase screen (and to purchases made outside the app).
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> if (purchases != null) {
                processPurchaseList(purchases, null)
            } else {
                Log.d(TAG, "Null purchase list returned from OK response!")
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> Log.i(TAG, "onPurchasesUpdated: User canceled the purchase")
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> Log.i(TAG, "onPurchasesUpdated: The user already owns this item")
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> Log.e(TAG, "onPurchasesUpdated: Developer error: check the SKU and the app signing")
            else -> Log.d(TAG, "BillingResult [" + billingResult.responseCode + "]: " + billingResult.debugMessage)
        }
        billingFlowInProcessState.value = false
    }

    /**
     * Purchases may have changed while the app was away (bought elsewhere, refunded).
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        Log.d(TAG, "ON_RESUME")
        if (billingSetupComplete && !billingFlowInProcessState.value) {
            defaultScope.launch { refreshPurchases() }
        }
    }

    companion object {
        private const val TAG = "IAP"
        private const val RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L
        private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L
    }
}

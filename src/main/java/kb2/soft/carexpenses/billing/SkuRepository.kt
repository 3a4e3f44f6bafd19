package kb2.soft.carexpenses.billing

import android.app.Activity
import android.util.Log
import androidx.lifecycle.LifecycleObserver
import kb2.soft.carexpenses.AppConfig
import kb2.soft.carexpenses.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class SkuRepository(
    private val billingDataSource: BillingDataSource,
    private val defaultScope: CoroutineScope,
) {

    // Messages for the user
    private val gameMessages = MutableSharedFlow<Int>()

    init {
        postMessagesFromBillingFlow()

        // Enable Pro whenever a Pro SKU shows up among the consumed purchases
        defaultScope.launch {
            billingDataSource.consumedPurchases.collect { tokenList ->
                for (purchase in tokenList) {

                    // Premium
                    if (purchase == "fuel_manager_pro_unlock") {
                        AppConfig.pro = true
                    }

                    // Premium 2
                    if (purchase == "fuel_manager_pro_unlock_2") {
                        AppConfig.pro = true
                    }

                    // Premium 3
                    if (purchase == "fuel_manager_pro_unlock_3") {
                        AppConfig.pro = true
                    }

                    // Premium test
                    if (purchase == "fuel_manager_pro_unlock_test") {
                        AppConfig.pro = true
                    }
                }
            }
        }
    }

    // Map purchases to our own messages.
    private fun postMessagesFromBillingFlow() {
        defaultScope.launch {
            try {
                billingDataSource.newPurchases.collect { purchases ->
                    for (purchase in purchases) {
                        when (purchase) {

                            // Premium test
                            PREMIUM_SKU_test -> {
                                gameMessages.emit(R.string.ok)
                            }

                            // Premium 2
                            PREMIUM_SKU_2 -> {
                                gameMessages.emit(R.string.ok)
                            }

                            // Premium 3
                            PREMIUM_SKU_3 -> {
                                gameMessages.emit(R.string.ok)
                            }

                            // Premium
                            PREMIUM_SKU -> {
                                gameMessages.emit(R.string.ok)
                            }
                        }
                    }
                }
            } catch (throwable: Throwable) {
                // The collection only ends by an exception (e.g. cancellation)
            }
            Log.d(TAG, "Collection complete")
            Log.d(TAG, "Collection Coroutine Scope Exited")
        }
    }

    // Calls the BDS launchBillingFlow function with the required parameters
    fun buySku(activity: Activity, sku: String) {
        billingDataSource.launchBillingFlow(activity, sku)
    }

    // Returns whether or not the SKU is purchased
    fun isPurchased(sku: String): Flow<Boolean> = billingDataSource.isPurchased(sku)

    // Returns whether or not the SKU can be purchased
    fun canPurchase(sku: String): Flow<Boolean> = billingDataSource.canPurchase(sku)

    // Calls BDS's refreshPurchases
    suspend fun refreshPurchases() {
        billingDataSource.refreshPurchases()
    }

    // Returns the billing data source as a lifecycle observer
    fun getBillingLifecycleObserver(): LifecycleObserver {
        return billingDataSource
    }

    // Returns the SKU title
    fun getSkuTitle(sku: String) = billingDataSource.getSkuTitle(sku)

    // Returns the SKU price
    fun getSkuPrice(sku: String) = billingDataSource.getSkuPrice(sku)

    // Returns the SKU description
    fun getSkuDescription(sku: String) = billingDataSource.getSkuDescription(sku)

    // Returns the message for the user
    fun getMessages(): Flow<Int> {
        return gameMessages
    }

    // Sends a message to the user
    suspend fun sendMessage(stringId: Int) {
        gameMessages.emit(stringId)
    }

    // Returns that a purchase is in process
    fun getBillingFlowInProcess(): Flow<Boolean> = billingDataSource.billingFlowInProcess

    // Consumes the Premium purchase - used for purchase debugging
    fun debugConsumePremium() {
        CoroutineScope(Dispatchers.Main).launch {
            billingDataSource.consumeInappPurchase(PREMIUM_SKU)
        }
    }

    companion object {
        const val TAG = "IAP"

        const val PREMIUM_SKU = "fuel_manager_pro_unlock"

        const val PREMIUM_SKU_2 = "fuel_manager_pro_unlock_2"

        const val PREMIUM_SKU_3 = "fuel_manager_pro_unlock_3"

        const val PREMIUM_SKU_test = "fuel_manager_pro_unlock_test"

        val INAPP_SKUS = arrayOf(
            PREMIUM_SKU,
            PREMIUM_SKU_2,
            PREMIUM_SKU_3,
            PREMIUM_SKU_test
        )
    }
}

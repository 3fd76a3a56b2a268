/*
 * Wraps the Play Billing client for one-time in-app products. Construction builds a client that
 * supports pending purchases and reports purchases back to this object, connects, then asks for
 * the details of two product ids and hands them to the delegate. The connection flag is set and
 * cleared only by connection callbacks, and startServiceConnection uses it to decide whether to
 * connect again before running an action. Purchase results arrive in onPurchasesUpdated, which
 * notifies the delegate and acknowledges new purchases. The owner calls queryPurchases and
 * startPurchaseFlow as needed, and destroy when done.
 */
package de.obretra.bikecomputer.iap

import android.app.Activity
import android.util.Log
import androidx.annotation.Keep
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import de.obretra.bikecomputer.App

@Keep
class BillingManager(
    private val purchaseDelegate: BillingManagerPurchaseDelegate?
) : PurchasesUpdatedListener {

    /**
     * True only after a setup that returned OK, and reset when the service disconnects.
     */
    private var isBillingServiceConnected = false

    val billingClient: BillingClient

    init {
        billingClient = BillingClient.newBuilder(App.getInstance().getAppContext())
            .enablePendingPurchases()
            .setListener(this)
            .build()

        // The details query runs only once setup succeeds, so a failed setup means the delegate
        // never receives onSkuList.
        startServiceConnection { querySkuDetails() }
    }

    private fun querySkuDetails() {
        // When the client is not ready, only a log line is written and the delegate gets no
        // callback.
        if (billingClient.isReady) {
            val params = SkuDetailsParams.newBuilder()
            val skus = ArrayList<String>()
            skus.add(Sku.NO_ADS)
            skus.add(Sku.MAP_FILES)
            params.setSkusList(skus).setType(BillingClient.SkuType.INAPP)
            billingClient.querySkuDetailsAsync(params.build()
            ) { billingResult, skuDetailsList ->
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        log("onQuerySkuDetails, sku details=$skuDetailsList")
                        purchaseDelegate?.onSkuList(skuDetailsList)
                    }
                    else -> {
                        log("Can't querySkuDetailsAsync, responseCode: " + billingResult + ".responseCode")
                    }
                }
            }
        } else {
            log("Billing Client not ready")
        }
    }

    /**
     * If already connected, onConnected runs at once on the caller's thread; otherwise it runs
     * from the setup callback, and only when the response code is OK.
     */
    private fun startServiceConnection(onConnected: () -> Unit) {
        if (isBillingServiceConnected) {
            onConnected()
        }
        else { // start the connection
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    log("onBillingSetupFinished(...), billingResult=" + billingResult.responseCode)
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The flag is set before onConnected runs, so a startServiceConnection
                        // call made inside onConnected calls its action directly instead of
                        // connecting again.
                        isBillingServiceConnected = true
                        onConnected()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    log( "onBillingServiceDisconnected()")
                    isBillingServiceConnected = false
                }
            })
        }
    }

    fun destroy() {
        log("destroy()")
        // endConnection is called only when the client reports ready.
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with a null list does nothing.
                purchases?.let { updatePurchases(it) }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> log("onPurchasesUpdated() - user cancelled the purchase flow - skipping")

            // The delegate is told, but nothing is acknowledged on this path.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                purchaseDelegate?.onAlreadyOwned()
            }
            else -> {
                log("onPurchasesUpdated() got unknown resultCode: " + billingResult.responseCode)
            }
        }
    }

    /**
     * Only PURCHASED and PENDING states are acted on; any other state passes through the when with
     * no effect.
     */
    private fun updatePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    log("purchased " + purchase.skus)

                    // The delegate hears about every purchased item in each update, including ones
                    // that are already acknowledged.
                    purchaseDelegate?.onPurchased(purchase)

                    // Acknowledge the purchase if it hasn't already been acknowledged.
                    if (!purchase.isAcknowledged) {
                        val ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                        // The acknowledgement result is only logged; nothing else reacts to it.
                        billingClient.acknowledgePurchase(ack) { billingResult ->
                            log("acknowledgePurchase(), billingResult=$billingResult")
                        }
                    }
                }
                Purchase.PurchaseState.PENDING -> {
                    log("purchase pending " +  purchase.skus)
                }
            }
        }
    }

    /**
     * The delegate receives exactly one onPurchases call: the query's list whatever the response
     * code, or null when the client is not ready.
     */
    fun queryPurchases() {
        if (billingClient.isReady) {
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.SkuType.INAPP)
            billingClient.queryPurchasesAsync(params.build())
            {billingResult,  skuDetailsList ->
                purchaseDelegate?.onPurchases(skuDetailsList)
            }
        } else {
            log("Billing Client not ready")
            purchaseDelegate?.onPurchases(null)
        }
    }

    fun log(s: String){
        Log.i("BillingManager",s)
    }

    fun isReady() : Boolean {
        return billingClient.isReady
    }

    /**
     * Connects first if needed; if setup fails, the purchase flow is never launched.
     */
    fun startPurchaseFlow(activity: Activity,skuDetails: SkuDetails) {
        startServiceConnection {
            runPurchaseFlow(activity, skuDetails)
        }
    }

    private fun runPurchaseFlow(activity: Activity, skuDetails: SkuDetails) {
        // The launch is posted to the activity's UI thread, because the connection callback that
        // calls it can arrive from the client.
        activity.runOnUiThread { launchBillingFlow(skuDetails, this,activity)}
    }

    /**
     * The only caller passes this as billingManager, so the flow uses this manager's client and
     * log.
     */
    private fun  launchBillingFlow(skuDetails: SkuDetails, billingManager: BillingManager, activity: Activity) {
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        // This result says only whether the flow started; the purchase itself is reported later
        // through onPurchasesUpdated.
        val billingResult = billingManager.billingClient.launchBillingFlow(activity, flowParams)
        billingManager.log("startPurchaseFlow(...), billingResult=$billingResult")
    }
}

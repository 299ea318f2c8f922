/*
 * Runs a single in-app product purchase on the Play Billing client and reports the outcome to a
 * PurchaseListener. startConnection builds the client with this object as its purchase listener
 * and connects; on success it marks the manager connected and re-checks past purchases.
 * launchPurchaseFlow looks up the details for sku and opens the billing screen, whose result
 * arrives in onPurchasesUpdated. New and past purchases both pass through processPurchase, which
 * acknowledges them if needed and then calls onPurchaseSucceeded. Each failing step logs and calls
 * onBillingFailed.
 */
package com.belveren.missinglettersforkids

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class BillingManager(myInterface: PurchaseListener, myCtx: Context, skuPara: String) : PurchasesUpdatedListener {

    private val context: Context = myCtx
    /**
     * Assigned only in startConnection. Calling endConnection before that throws
     * UninitializedPropertyAccessException, while launchPurchaseFlow is guarded by connected.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Set by the setup and disconnect callbacks through setConnected; it gates
     * verifyPreviousPurchases and launchPurchaseFlow.
     */
    private var connected: Boolean = false
    private var sku: String = ""
    val listener: PurchaseListener

    init {
        listener = myInterface
        sku = skuPara
    }

    private fun showMessage(s: String) {

        val dialog = AlertDialog.Builder(context).apply {
            setMessage(s)
            // The dialog is not cancelable, so only this OK button closes it.
            setNeutralButton("OK", null)
            setCancelable(false)
        }.create()

        dialog.show()
    }


    private fun processPurchase(purchase: Purchase) {
        // Any state other than PURCHASED, such as a pending payment, is reported as a billing
        // failure.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {// acknowledge purchase
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                // The listener hears nothing until this asynchronous callback runs. It then gets
                // either success with the thank-you dialog or a failure.
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams
                ) { billingResult ->

                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        showMessage("Thank you for upgrading to Premium Version!")
                        listener.onPurchaseSucceeded()
                    } else {
                        Log.e(
                            "BILLING_LIBRARY_FAILED",
                            "acknowledgePurchase(ResponseCode):" + billingResult.responseCode
                        )
                        listener.onBillingFailed()
                    }
                }
            } else {// already acknowledged
                showMessage("Thank you for upgrading to Premium Version!")
                listener.onPurchaseSucceeded()
            }
        } else {
            Log.e(
                "BILLING_LIBRARY_FAILED",
                "handlePurchase(PurchaseState):" + purchase.purchaseState
            )
            listener.onBillingFailed()
        }
    }

    private fun verifyPreviousPurchases() {

        if (!connected) return

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP
        ) { billingResult, list ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // An empty list means nothing was bought, and in that case neither listener method
                // is called.
                for (p: Purchase in list) {
                    processPurchase(p)
                }
            } else {
                Log.e(
                    "BILLING_LIBRARY_FAILED",
                    "verifyPreviousPurchased-queryPurchases(ResponseCode):" + billingResult.responseCode
                )
                listener.onBillingFailed()
            }
        }
    }

    /**
     * The client calls this with the result of each billing flow, because startConnection
     * registers this object through setListener.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {

        // listener for purchases
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (p: Purchase in list) {
                processPurchase(p)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            showMessage("Application upgraded to premium version!")
            listener.onPurchaseSucceeded()

        } else {
            Log.e(
                "BILLING_LIBRARY_FAILED",
                "onPurchasesUpdated(ResponseCode):" + billingResult.responseCode
            )
            listener.onBillingFailed()
        }
    }

    fun endConnection(){
        if (billingClient.isReady) billingClient.endConnection()

    }
    fun startConnection() {

        // Each call builds a new client and replaces the earlier one. The library requires
        // enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    setConnected(true)
                    // Past purchases are replayed on every successful connection, so an earlier
                    // purchase is reported to the listener again at each start.
                    verifyPreviousPurchases()
                } else {
                    setConnected(false)
                    listener.onBillingFailed()
                    Log.e(
                        "BILLING_LIBRARY_FAILED",
                        "onBillingSetupFinished(ResponseCode):" + billingResult.responseCode
                    )
                }
            }

            // will call this method whenever connection is lost
            override fun onBillingServiceDisconnected() {
                // Clearing connected makes launchPurchaseFlow show its toast until a later setup
                // succeeds.
                setConnected(false)
                listener.onBillingFailed()
                Log.e("BILLING_LIBRARY_FAILED", "onBillingServiceDisconnected")
            }
        }
        )
    }

    fun setConnected(c:Boolean){
        connected = c
    }
    fun launchPurchaseFlow() {

        if (!connected) {
            // if billing is not supported and we will show message to user
            Toast.makeText(
                context,
                "Looks like Google Billing is not supported on your device.",
                Toast.LENGTH_SHORT
            ).show()
        } else {

            val skuList: MutableList<String> = ArrayList()
            skuList.add(sku)
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

            billingClient.querySkuDetailsAsync(
                params.build()
            ) { billingResult, list ->

                // check if we got SKU details
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                    for (s: SkuDetails in list) {
                        // Only details whose id matches sku open the flow. If the list is empty or
                        // lacks that id, nothing happens and no listener is called.
                        if (sku == s.sku)
                        {
                            val flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(s)
                                .build()

                            // billing-flow
                            // inApp available
                            billingClient.launchBillingFlow(context as Activity, flowParams)
                        }
                    }
                } else {
                    Log.e(
                        "BILLING_LIBRARY_FAILED",
                        "startPurchase" + "-querySkuDetailsAsync-onSkuDetailsResponse(ResponseCode):" + billingResult.responseCode
                    )
                    listener.onBillingFailed()
                }
            }
        }
    }
}

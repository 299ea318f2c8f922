package com.belveren.missinglettersforkids

/**
 * Told by BillingManager how a purchase ended: a success removes the ads, a failure keeps them.
 */
interface PurchaseListener {
    fun onPurchaseSucceeded()
    fun onBillingFailed()
}

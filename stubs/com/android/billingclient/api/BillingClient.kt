// Stand-in for the Play Store billing service, which can't be had here: nothing can be bought, so
// every product is unpaid unless a test marks it paid.
package com.android.billingclient.api

import android.app.Activity

import com.lanretec.R

/** The outcome of a billing call: [responseCode] is [OK] or [SERVICE_UNAVAILABLE]. */
class BillingResult(val responseCode: Int, val debugMessage: String)

class BillingClient {

    fun isSubscribed(productId: String): Boolean = synchronized(paid) { productId in paid }

    /** The store can't be reached, so this fails unless the product is already paid. */
    fun launchBillingFlow(activity: Activity, productId: String): BillingResult =
        if (isSubscribed(productId)) BillingResult(OK, "")
        else BillingResult(SERVICE_UNAVAILABLE, activity.getString(R.string.billing_unavailable))

    companion object {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 2

        private val paid = HashSet<String>()

        /** For tests only (app code must never call it): marks [productId] as paid or unpaid. */
        fun setPaidForTest(productId: String, paid: Boolean) {
            synchronized(this.paid) { if (paid) this.paid.add(productId) else this.paid.remove(productId) }
        }
    }
}

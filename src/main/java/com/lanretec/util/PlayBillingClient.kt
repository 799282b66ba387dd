package com.lanretec.util

import android.app.Activity
import android.app.Application

import com.android.billingclient.api.BillingClient

/**
 * The "remove ads" subscription. Its status is kept with CustomizationHelper.setSubStatus, which
 * the rest of the app reads (and listens to) through getSubStatus.
 */
class PlayBillingClient private constructor(private val application: Application) {

    private val client = BillingClient()

    fun checkSubscriptionStatus() =
        CustomizationHelper.setSubStatus(application, client.isSubscribed(SUBSCRIPTION_ID))

    /** Starts the purchase; [onError] gets the store's error text when it fails. */
    fun buySubscription(activity: Activity, onError: (String) -> Unit) {
        val result = client.launchBillingFlow(activity, SUBSCRIPTION_ID)
        if (result.responseCode == BillingClient.OK) {
            CustomizationHelper.setSubStatus(application, true)
        } else {
            onError(result.debugMessage)
        }
    }

    companion object {
        const val SUBSCRIPTION_ID = "remove_ads_subscription"

        private var instance: PlayBillingClient? = null

        /** One client per application. */
        @Synchronized
        fun getInstance(application: Application): PlayBillingClient? =
            instance?.takeIf { it.application === application }
                ?: PlayBillingClient(application).also { instance = it }
    }
}

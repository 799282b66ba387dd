package com.lanretec.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd

/**
 * Shows the ads the server's prefs allow, and none while a subscription or a watched reward is
 * active. The ad instance is "on" while any ad kind may show; callbacks hear when it turns on or off.
 */
class AdmobHelper private constructor(private val app: Context) {

    /**
     * Last known state. updateAdmobPrefs compares against it and tells callbacks only on a change.
     */
    private var adsOn = adsAllowed(app)
    private var bannerOn = bannerAllowed(app)
    /**
     * One banner per helper, built with the application context so it can move between activities.
     */
    private var bannerView: AdView? = null
    private val callbacks = ArrayList<AdmobHelperCallback>()

    interface AdmobHelperCallback {
        fun onCreateAdmobInstance()
        fun onDestroyAdmobInstance()
    }

    interface AdmobInterstitialCallback {
        fun onAdInitialized()
    }

    fun addAdmobHelperCallback(cb: AdmobHelperCallback) {
        // Duplicates are ignored, so each callback is told once per change.
        if (cb !in callbacks) callbacks.add(cb)
    }

    fun removeAdmobHelperCallback(cb: AdmobHelperCallback) {
        callbacks.remove(cb)
    }

    /** The one banner, [widthDp] wide, or null while banners may not show. */
    fun getBannerView(widthDp: Int, activity: Activity): View? {
        // Checked on every call. Once banners are disallowed, the held view is detached and
        // dropped.
        if (!bannerAllowed(activity)) {
            dropBanner()
            return null
        }
        val view = bannerView ?: AdView(app, CustomizationHelper.getBannerId(activity), widthDp).also { bannerView = it }
        // Width is changed in place instead of building another view.
        if (view.widthDp != widthDp) view.widthDp = widthDp
        return view
    }

    fun showRewardedAd(activity: Activity, listener: OnUserEarnedRewardListener) =
        RewardedAd().show(activity, listener)

    fun showInterstitialAd(activity: Activity) {
        // Shown only while interstitials are enabled and neither a subscription nor a reward is
        // active.
        if (CustomizationHelper.isInterstitialEnabled(activity) && !adsBlocked(activity)) {
            InterstitialAd(CustomizationHelper.getInterstitialId(activity)).show(activity)
        }
    }

    /**
     * Re-reads the prefs, turning the ad instance on or off (and telling the callbacks) when it or the
     * banner's permission changes, so the banner comes and goes even while other ads stay on.
     */
    fun updateAdmobPrefs(context: Context) {
        // Dropped before the comparison, so the view is gone even when no callback fires.
        if (!bannerAllowed(context)) dropBanner()
        val allowed = adsAllowed(context)
        val banner = bannerAllowed(context)
        if (allowed == adsOn && banner == bannerOn) return
        adsOn = allowed
        bannerOn = banner
        // Iterates a copy so a callback may add or remove callbacks while being told.
        for (cb in ArrayList(callbacks)) {
            // When only the banner permission flips, allowed is unchanged, so the same call
            // repeats. For example, with the banner off and the interstitial on,
            // onCreateAdmobInstance fires again.
            if (allowed) cb.onCreateAdmobInstance() else cb.onDestroyAdmobInstance()
        }
    }

    private fun dropBanner() {
        // Removed from its parent so it leaves the screen, and the next getBannerView builds a
        // fresh one.
        bannerView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        bannerView = null
    }

    companion object {
        private var instance: AdmobHelper? = null

        /** One helper per application. */
        @Synchronized
        fun getInstance(context: Context): AdmobHelper {
            val app = context.applicationContext
            // Another application context replaces the held helper; otherwise the same one is
            // returned.
            return instance?.takeIf { it.app === app } ?: AdmobHelper(app).also { instance = it }
        }

        /**
         * True while subscribed or while a watched reward is still running.
         */
        private fun adsBlocked(context: Context) =
            CustomizationHelper.getSubStatus(context) || CustomizationHelper.isRewardActive(context)

        private fun bannerAllowed(context: Context) = CustomizationHelper.isBannerEnabled(context) && !adsBlocked(context)

        /**
         * Still on when the banner is off but the interstitial is enabled.
         */
        private fun adsAllowed(context: Context) =
            !adsBlocked(context) && (CustomizationHelper.isBannerEnabled(context) || CustomizationHelper.isInterstitialEnabled(context))
    }
}

// Stand-in for the mobile ad SDK, which can't be had here: the "ad" is a plain dialog.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.app.AlertDialog

import com.lanretec.R

/** A full-screen ad for [adUnitId], shown until the user closes it. */
class InterstitialAd(val adUnitId: String?) {

    fun show(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.ad_interstitial_stand_in_title)
            .setPositiveButton(R.string.ad_close, null)
            .show()
    }
}

// Stand-in for the mobile ad SDK, which can't be had here: the "ad" is a plain dialog.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.app.AlertDialog

import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.lanretec.R

/** A rewarded ad that can't be skipped: its close button is the only way out and grants the reward. */
class RewardedAd {

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.ad_rewarded_stand_in_title)
            .setMessage(R.string.ad_rewarded_stand_in_message)
            .setCancelable(false)
            .setPositiveButton(R.string.ad_close) { _, _ -> listener.onUserEarnedReward(RewardItem(1, "reward")) }
            .show()
    }
}

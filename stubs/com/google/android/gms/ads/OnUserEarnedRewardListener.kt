// Stand-in for the mobile ad SDK, which can't be had here.
package com.google.android.gms.ads

import com.google.android.gms.ads.rewarded.RewardItem

/** Told once when the user has earned the reward of a rewarded ad. */
fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

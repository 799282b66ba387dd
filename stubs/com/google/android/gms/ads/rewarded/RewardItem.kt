// Stand-in for the mobile ad SDK, which can't be had here.
package com.google.android.gms.ads.rewarded

/** What a rewarded ad grants: an amount of some reward type. */
class RewardItem(val amount: Int, val type: String)

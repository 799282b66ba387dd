// Stand-in for the mobile ad SDK, which can't be had here: the banner is the word "Ad" on a solid colour.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import com.lanretec.R

/** A banner for [adUnitId], [widthDp] wide and [HEIGHT_DP] high. */
class AdView(context: Context, val adUnitId: String?, widthDp: Int) : TextView(context) {

    /** Changing it resizes the banner. */
    var widthDp = widthDp
        set(value) {
            field = value
            layoutParams = ViewGroup.LayoutParams(dp(value), dp(HEIGHT_DP))
        }

    init {
        // This is a fixed label, whereas the real AdView displays loaded ad content.
        setText(R.string.ad_banner_label)
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.parseColor("#455A64"))
        this.widthDp = widthDp
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val HEIGHT_DP = 50
    }
}

package com.lanretec.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdView
import com.lanretec.database.EventEntity
import com.lanretec.util.CustomizationHelper

/**
 * The events list with a banner row after every [setOffset] events: with offset n the ads sit at
 * positions n, 2n+1, 3n+2, ..., so k events get k / n ad rows. Each ad row holder has its own banner.
 */
class EventAdapterWithAds(private val context: Context, listener: OnEventClickListener) : EventsAdapter(listener) {

    private var offset = 0
    private val adViews = ArrayList<AdView>()

    private class AdViewHolder(view: FrameLayout) : RecyclerView.ViewHolder(view)

    /** Events between ad rows; 0 (the start) means no ad rows. */
    fun setOffset(n: Int) {
        offset = n
        notifyDataSetChanged()
    }

    /** Detaches and forgets every banner made so far. */
    fun clear() {
        for (view in adViews) (view.parent as? ViewGroup)?.removeView(view)
        adViews.clear()
    }

    /**
     * With offset 3, (position + 1) % 4 == 0 makes positions 3, 7, 11 ... ads.
     */
    private fun isAd(position: Int) = offset > 0 && (position + 1) % (offset + 1) == 0

    override fun getItemCount(): Int {
        val events = super.getItemCount()
        // An ad follows only a full group of events: 7 events with offset 3 give 7 + 2 = 9 rows,
        // and 6 events give 8 rows, the last being an ad.
        return if (offset > 0) events + events / offset else events
    }

    override fun getItemViewType(position: Int) = if (isAd(position)) TYPE_AD else TYPE_EVENT

    override fun getEvent(position: Int): EventEntity? =
        if (position < 0 || isAd(position)) null
        else super.getEvent(if (offset > 0) position - position / (offset + 1) else position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType != TYPE_AD) return super.onCreateViewHolder(parent, viewType)
        val metrics = context.resources.displayMetrics
        // The parent's width is 0 before layout, so the screen width is used instead. The banner
        // takes its width in dp.
        val widthDp = ((if (parent.width > 0) parent.width else metrics.widthPixels) / metrics.density).toInt()
        val adView = AdView(context, CustomizationHelper.getBannerId(context), widthDp)
        // Kept so that clear() can detach it. The list grows by one for each ad holder created.
        adViews.add(adView)
        val row = FrameLayout(context)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.addView(adView)
        return AdViewHolder(row)
    }

    /** Ad rows are hidden while the server's prefs turn banners off. */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is AdViewHolder) return super.onBindViewHolder(holder, position)
        // Hidden with GONE rather than removed, so the row count and position mapping stay the
        // same. Checked on every bind, so a change applies as rows rebind.
        holder.itemView.visibility = if (CustomizationHelper.isBannerEnabled(context)) View.VISIBLE else View.GONE
    }

    companion object {
        private const val TYPE_EVENT = 0
        private const val TYPE_AD = 1
    }
}

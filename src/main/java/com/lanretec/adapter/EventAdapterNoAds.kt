package com.lanretec.adapter

import android.content.Context

/** The events list without ad rows. */
class EventAdapterNoAds(context: Context, listener: OnEventClickListener) : EventsAdapter(listener)

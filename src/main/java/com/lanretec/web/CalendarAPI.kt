package com.lanretec.web

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface CalendarAPI {

    @GET("events")
    fun sendEventsRequest(@Query("country") country: String?): Call<List<EventGsonModel>>

    @GET("ad_prefs")
    fun sendAdMobRequest(@Query("country") country: String): Call<AdPrefsGsonModel>
}

/** A server event; dates as yyyy-MM-dd, times as HH:mm. */
class EventGsonModel(
    val title: String? = null,
    val start_date: String? = null,
    val end_date: String? = null,
    val event_time: String? = null,
    val alarm_time: String? = null
)

/** The country's ad settings; statuses are numbers in strings, 1 for on. */
class AdPrefsGsonModel(
    val id: String? = null,
    val app_id: String? = null,
    val banner_ad_id: String? = null,
    val banner_status: String? = null,
    val inertial_ads_id: String? = null,
    val inertial_status: String? = null
)

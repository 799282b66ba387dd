/*
 * A background worker fetches the current country's holiday events from a primary web endpoint and
 * falls back to a second endpoint when the first fails. On success it replaces the stored admin
 * events with the parsed list. doWork reports the outcome to CustomizationHelper, then posts an
 * AlarmSchedulerService start to the main thread and drops its context.
 */
package com.lanretec.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lanretec.database.DBHelper
import com.lanretec.database.EventEntity
import com.lanretec.util.Constants
import com.lanretec.util.CustomizationHelper
import com.lanretec.web.CalendarAPI
import com.lanretec.web.EventGsonModel

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UpdateHolidaysWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

  private var mContext: Context? = context
  private val mGson: Gson = GsonBuilder().setLenient().create()
  private val mRetrofit1: Retrofit
  private val mRetrofit2: Retrofit
  private val mCalendarAPI1: CalendarAPI
  private val mCalendarAPI2: CalendarAPI

  override fun doWork(): Result {
    Log.d(TAG, "doWork")
    // The status flag is true for a success from either endpoint.
    loadHolidaysDataFromWebAPI().also {
      CustomizationHelper.onFetchAdminEventsStatus(mContext, it == Result.success())
    }.also {
      mContext?.let { nonNullContext ->
        Handler(Looper.getMainLooper()).post { AlarmSchedulerService.startService(nonNullContext) }
      }
      // The post above already captured the context, so clearing it here is safe. After this,
      // addEventsToDB does nothing on this instance.
      mContext = null
      return it
    }
  }

  // Falls back to the secondary API when the primary one fails
  private fun loadHolidaysDataFromWebAPI(): Result {
    Log.d(TAG, "loadHolidaysDataFromWebAPI")
    val call = mCalendarAPI1.sendEventsRequest(Constants.currentCountry.country)
    return try {
      val res = call.execute()
      if (res.isSuccessful) {
        Log.d(TAG, "response1 - successful")
        addEventsToDB(res.body())
        Result.success()
      } else {
        Log.e(TAG, "Response to eventsTry1 was unsuccessful: ${res.errorBody()?.string()}")
        loadHolidaysDataFromSecondWebAPI()
      }
    } catch (e: Exception) {
      print(e.message)
      // The database write runs inside this try, so an exception while storing also triggers the
      // second endpoint.
      loadHolidaysDataFromSecondWebAPI()
    }
  }

  private fun loadHolidaysDataFromSecondWebAPI(): Result {
    val call = mCalendarAPI2.sendEventsRequest(Constants.currentCountry.country)
    return try {
      val res = call.execute()
      if (res.isSuccessful) {
        Log.d(TAG, "response2 - successful")
        addEventsToDB(res.body())
        Result.success()
      } else {
        Log.e(TAG, "Response to eventsTry2 was unsuccessful: ${res.errorBody()?.string()}")
        // Failure is final. No retry is requested.
        Result.failure()
      }
    } catch (e: Exception) {
      print(e.message)
      Result.failure()
    }
  }

  private fun addEventsToDB(gsonEvents: List<EventGsonModel>?) {
    mContext?.let { context ->
      val eventsDAO = DBHelper.getInstance(context)?.db?.eventDAO()
      // A null body keeps the existing admin events. An empty list deletes them all and inserts
      // nothing.
      gsonEvents?.let { list ->
        eventsDAO?.deleteAllAdminEvents()

        // Entries for which EventEntity.from returns null are dropped.
        val dbEvents = list.mapNotNull { EventEntity.from(it) }
        eventsDAO?.insertAll(dbEvents)
      }
    }
  }

  companion object {
    const val TAG = "UpdateHolidaysWorker"
  }

  /**
   * Kotlin runs initializers in textual order, so mGson is already set here.
   */
  init {
    mRetrofit1 = Retrofit.Builder()
        .baseUrl(Constants.holidaysApiUrl1)
        .addConverterFactory(GsonConverterFactory.create(mGson))
        .build()
    mRetrofit2 = Retrofit.Builder()
        .baseUrl(Constants.holidaysApiUrl2)
        .addConverterFactory(GsonConverterFactory.create(mGson))
        .build()
    mCalendarAPI1 = mRetrofit1.create(CalendarAPI::class.java)
    mCalendarAPI2 = mRetrofit2.create(CalendarAPI::class.java)
  }
}

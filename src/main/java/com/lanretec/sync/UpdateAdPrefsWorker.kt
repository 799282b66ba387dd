/*
 * Fetches ad preferences from a remote API and stores them locally when WorkManager runs it.
 * doWork calls loadAdPrefsFromWebAPI, which tries the first Retrofit client and falls back to
 * loadAdPrefsFromSecondWebAPI, with the other base URL, on a non-2xx response or an exception. A
 * successful body goes through saveAdPrefs, which stores the five fields only when all of them are
 * valid. The outcome is reported to CustomizationHelper before mContext is cleared; this order
 * matters because saving and reporting both read mContext.
 */
package com.lanretec.sync

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lanretec.util.Constants
import com.lanretec.util.CustomizationHelper
import com.lanretec.web.AdPrefsGsonModel
import com.lanretec.web.CalendarAPI

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UpdateAdPrefsWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

	private var mContext: Context? = context

	/**
	 * Lenient parsing accepts slightly malformed JSON, and one Gson instance serves both clients.
	 */
	private val mGson: Gson = GsonBuilder().setLenient().create()
	private val mRetrofit1: Retrofit = Retrofit.Builder()
			.baseUrl(Constants.adPrefsApiUrl1)
			.addConverterFactory(GsonConverterFactory.create(mGson))
			.build()

	private val mRetrofit2: Retrofit = Retrofit.Builder()
			.baseUrl(Constants.adPrefsApiUrl2)
			.addConverterFactory(GsonConverterFactory.create(mGson))
			.build()

	private val mCalendarAPI1 = mRetrofit1.create(CalendarAPI::class.java)
	private val mCalendarAPI2 = mRetrofit2.create(CalendarAPI::class.java)

	override fun doWork(): Result {
		Log.d(TAG, "doWork")

		// load ad prefs, falling back to the second API on failure
		val result = loadAdPrefsFromWebAPI()

		// set current status of success or fail on last update
		CustomizationHelper.onFetchAdminEventsStatus(mContext, result == Result.success())

		// Any code that reads mContext after this point gets null.
		mContext = null

		return result
	}

	private fun loadAdPrefsFromWebAPI(): Result {
		Log.d(TAG, "loadAdPrefsFromWebAPI")
		// The !! sits outside the try, so a null country throws out of doWork instead of reaching
		// the fallback.
		val call: Call<AdPrefsGsonModel> = mCalendarAPI1.sendAdMobRequest(Constants.currentCountry.country!!)
		try {
			val response: Response<AdPrefsGsonModel> = call.execute()
			if (response.isSuccessful) {
				Log.d(TAG, "response1 - successful")
				saveAdPrefs(response.body())
				// Success is returned for any 2xx reply, even when saveAdPrefs then discards an
				// incomplete body.
				return Result.success()
			} else {
				return loadAdPrefsFromSecondWebAPI()
			}
		} catch (e: Exception) {
			return loadAdPrefsFromSecondWebAPI()
		}
	}

	private fun loadAdPrefsFromSecondWebAPI(): Result {
		val call: Call<AdPrefsGsonModel> = mCalendarAPI2.sendAdMobRequest(Constants.currentCountry.country!!)
		try {
			val response: Response<AdPrefsGsonModel> = call.execute()
			return if (response.isSuccessful) {
				Log.d(TAG, "response - successful")
				saveAdPrefs(response.body())
				Result.success()
			} else {
				Log.e(TAG, "Response to adPrefsTry2 was unsuccessful: ${response.errorBody()?.string()}")
				Result.failure()
			}
		} catch (e: Exception) {
			// Control falls through to the failure below, and Result.failure() means WorkManager
			// does not retry this run.
			print(e.message)
		}
		return Result.failure()
	}

	private fun saveAdPrefs(adPrefs: AdPrefsGsonModel?) {
		Log.d(TAG, "saving ad prefs:\n" +
				"${adPrefs?.app_id}\n" +
				"${adPrefs?.banner_ad_id}\n" +
				"${adPrefs?.banner_status}\n" +
				"${adPrefs?.inertial_ads_id}\n" +
				"${adPrefs?.inertial_status}\n" +
				"${adPrefs?.id}")
		try {
			val appId = adPrefs?.app_id
			val bannerId = adPrefs?.banner_ad_id
			// A status of "1" parses to 1; a missing status becomes -1, and a non-numeric one
			// throws NumberFormatException, which is caught below.
			val bannerStatus = adPrefs?.banner_status?.toInt(10) ?: -1
			val interstitialId = adPrefs?.inertial_ads_id
			val interstitialStatus = adPrefs?.inertial_status?.toInt(10) ?: -1
			// Nothing is stored unless all three ids are present and both statuses are zero or
			// more.
			if (appId == null ||
					bannerId == null ||
					bannerStatus <= -1 ||
					interstitialId == null ||
					interstitialStatus <= -1) return
			CustomizationHelper.setAdsPref(appId, bannerId, bannerStatus, interstitialId, interstitialStatus, mContext)
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	companion object {
		const val TAG = "UpdateAdPrefsWorker"
	}
}

/*
 * Runs on the IntentService worker thread and hands off to the companion function, which registers
 * two periodic WorkManager jobs: UpdateHolidaysWorker every 60 days and UpdateAdPrefsWorker every
 * 25 days. Both jobs share one constraint that requires a connected network, so a due run waits
 * until connectivity returns. Each job's tag also serves as its unique work name.
 */
package com.lanretec.sync

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/**
 * Enqueues the periodic holidays and ad prefs update workers.
 */
class StartSyncService : IntentService(TAG) {

	override fun onHandleIntent(intent: Intent?) {
		Log.d(TAG, "onHandleIntent")
		enqueueUpdateWorkRequest(this)
	}

	companion object {

		/**
		 * Also names the IntentService worker thread, because it is passed to the constructor.
		 */
		const val TAG = "StartSyncService"
		private const val WORKER_HOLIDAYS_TAG = "periodic_holidays_update_nd1"
		private const val WORKER_AD_PREFS_TAG = "periodic_ad_update_nd1"

		fun enqueueUpdateWorkRequest(context: Context) {
			Log.d("BootReceiver", "enqueueUpdateWorkRequest")
			val instance = WorkManager.getInstance(context)
			val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
			// Under KEEP an already enqueued job with this name stays as it is, so changing the
			// 60-day period here has no effect on a device where the job already exists.
			val updateWorkRequest: PeriodicWorkRequest = PeriodicWorkRequest.Builder(UpdateHolidaysWorker::class.java, 60, TimeUnit.DAYS)
					.setConstraints(constraints)
					.addTag(WORKER_HOLIDAYS_TAG)
					.build()
			// enqueueUniquePeriodicWork rather than enqueue prevents from queuing 2 work requests with the same tag
			instance.enqueueUniquePeriodicWork(WORKER_HOLIDAYS_TAG, ExistingPeriodicWorkPolicy.KEEP, updateWorkRequest)

			val updateAdPrefsWorkRequest: PeriodicWorkRequest = PeriodicWorkRequest.Builder(UpdateAdPrefsWorker::class.java, 25, TimeUnit.DAYS)
					.setConstraints(constraints)
					.addTag(WORKER_AD_PREFS_TAG)
					.build()
			instance.enqueueUniquePeriodicWork(WORKER_AD_PREFS_TAG, ExistingPeriodicWorkPolicy.KEEP, updateAdPrefsWorkRequest)
		}
	}
}

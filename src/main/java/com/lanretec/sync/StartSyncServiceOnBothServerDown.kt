/*
 * Schedules one-time runs of the holidays and ad-prefs workers, each waiting for a connected
 * network; it is started as an IntentService whose handler only calls the companion function.
 */
package com.lanretec.sync

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class StartSyncServiceOnBothServerDown : IntentService("StartSyncServiceOnBothServerDown") {

	override fun onHandleIntent(intent: Intent?) {
		Log.d(TAG, "onHandleIntent")
		enqueueUpdateWorkRequest(this)
	}

	companion object {

		const val TAG: String = "ServiceOnBothServerDown"
		/**
		 * Serves as both the tag and the unique work name.
		 */
		private const val WORKER_HOLIDAYS_TAG: String = "one_holidays_update_on_both_server_down_nd1"
		private const val WORKER_AD_PREFS_TAG = "one_ad_update_on_both_server_down_nd1"

		fun enqueueUpdateWorkRequest(context: Context) {
			Log.d("BootReceiver", "enqueueUpdateWorkRequest")
			val instance = WorkManager.getInstance(context)
			val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
			// Under ExistingWorkPolicy.KEEP, a still-pending or running request with this name
			// causes the new one to be dropped; once the earlier one has finished, calling again
			// queues a fresh run.
			val updateWorkRequest = OneTimeWorkRequest.Builder(UpdateHolidaysWorker::class.java)
					.setConstraints(constraints)
					.addTag(WORKER_HOLIDAYS_TAG)
					.build()
			// enqueueUniqueWork rather than enqueue prevents from queuing 2 work requests with the same name
			instance.enqueueUniqueWork(WORKER_HOLIDAYS_TAG, ExistingWorkPolicy.KEEP, updateWorkRequest)

			// Enqueued under its own name, so the holidays and ad-prefs requests never block each
			// other.
			val updateAdPrefsWorkRequest: OneTimeWorkRequest = OneTimeWorkRequest.Builder(UpdateAdPrefsWorker::class.java)
					.setConstraints(constraints)
					.addTag(WORKER_AD_PREFS_TAG)
					.build()
			instance.enqueueUniqueWork(WORKER_AD_PREFS_TAG, ExistingWorkPolicy.KEEP, updateAdPrefsWorkRequest)
		}
	}
}

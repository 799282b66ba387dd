package com.lanretec.util

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.lanretec.R
import com.lanretec.sync.ScheduleAlarmsWorker

/**
 * The alarm from Android 10 on: a foreground service that plays the default alarm sound and shows the
 * alarm text with a "Stop" action until stopped.
 */
class AudioAlarmService : Service() {

    private var ringtone: Ringtone? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any sound still playing stops first, so a second alarm or Stop never leaves two
        // ringtones playing.
        ringtone?.stop()
        ringtone = null
        if (intent?.action == ACTION_STOP) {
            // REMOVE takes the alarm notification away along with the service.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Sent back to this same service, where ACTION_STOP ends the sound and the service.
        val stopIntent = Intent(this, AudioAlarmService::class.java).setAction(ACTION_STOP)
        val stopAction = NotificationCompat.Action(
            0, getString(R.string.alarm_stop),
            PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE)
        )
        // With no text extra, the default title is shown.
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: getString(R.string.alarm_default_title)
        AlarmNotificationService.createChannel(this)
        // The alarm text becomes the title and alarm_text the body. The fixed id means a new alarm
        // replaces the one shown.
        startForeground(NOTIFICATION_ID, AlarmNotificationService.buildNotification(this, text, getString(R.string.alarm_text), stopAction))
        // Null when no sound can play; the notification stays either way.
        ringtone = playAlarmSound(this)
        // Arms the next alarm now that this one is ringing.
        ScheduleAlarmsWorker.enqueueAlarmScheduleRequest(this)
        // Not restarted if the process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stops the sound however the service ends.
        ringtone?.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "AudioAlarmService"
        private const val ACTION_STOP = "com.lanretec.action.STOP_ALARM"
        private const val EXTRA_TEXT = "extraAlarmText"
        /** Notification ids 2 and up are derived from event ids (see NoAlarmEventReceiver). */
        private const val NOTIFICATION_ID = 1

        /** Intent that starts this service to ring the alarm showing [text]. */
        fun getAlarmIntent(context: Context, text: String): Intent =
            Intent(context, AudioAlarmService::class.java).putExtra(EXTRA_TEXT, text)

        /** Starts the default alarm sound (looping on Android 9+); null when there is none or it cannot play. */
        fun playAlarmSound(context: Context): Ringtone? = try {
            RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))?.apply {
                // USAGE_ALARM plays on the alarm volume.
                audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                // Ringtone looping exists only from Android 9. Before that the sound plays once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                play()
            }
        } catch (e: Exception) {
            // Any failure only means silence; the caller carries on.
            Log.e(TAG, "Cannot play alarm sound", e)
            null
        }
    }
}

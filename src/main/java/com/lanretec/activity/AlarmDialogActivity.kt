/*
 * Shows the alarm screen for one event, starts the alarm sound and enqueues an alarm-scheduling
 * request. Both the dismiss button and onDestroy stop the ringtone.
 */
package com.lanretec.activity

import android.media.Ringtone
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.lanretec.R
import com.lanretec.sync.ScheduleAlarmsWorker
import com.lanretec.util.AudioAlarmService

/** The alarm below Android 10: shows "extraEventTitle" and rings until dismissed. */
class AlarmDialogActivity : AppCompatActivity() {

    /**
     * Stays null until onCreate plays the sound, or when playAlarmSound returns none; both stops
     * go through ?. for that reason.
     */
    private var ringtone: Ringtone? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_dialog)
        findViewById<TextView>(R.id.alarmTitle).text =
            intent.getStringExtra("extraEventTitle") ?: getString(R.string.alarm_default_title)
        findViewById<Button>(R.id.dismissAlarm).setOnClickListener {
            ringtone?.stop()
            finish()
        }
        // Runs on every onCreate, so a recreated activity plays the sound again and enqueues the
        // scheduling request again.
        ringtone = AudioAlarmService.playAlarmSound(this)
        ScheduleAlarmsWorker.enqueueAlarmScheduleRequest(this)
    }

    override fun onDestroy() {
        // Covers leaving the screen without the button, for example through back navigation.
        ringtone?.stop()
        super.onDestroy()
    }
}

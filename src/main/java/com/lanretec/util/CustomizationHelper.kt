/*
 * Keeps each setting under a key constant, and each companion function reads or writes it through
 * the default SharedPreferences, with apply() for writes. A registered instance turns changes into
 * callbacks: SharedPreferences calls prefListener, dispatch matches the key, and the listener gets
 * the fresh value read back through the same getters. The reward and download-reminder settings
 * store a timestamp and count as active only while the time since then is under their duration.
 */
package com.lanretec.util

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri

import androidx.preference.PreferenceManager

import com.lanretec.R

import org.threeten.bp.DayOfWeek

/**
 * Reads and writes the app's settings in the default SharedPreferences (the ones SettingsActivity
 * edits) and, while registered, turns each changed key into its CustomizationListener callback.
 */
class CustomizationHelper(private val context: Context, private val listener: CustomizationListener) {

    // Held here: SharedPreferences keeps its listeners only weakly.
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> dispatch(key) }

    /**
     * Pair this with unregisterPrefListener. Both calls use the same prefListener object, so
     * unregistering removes exactly what was registered.
     */
    fun registerPrefListener() = prefs(context).registerOnSharedPreferenceChangeListener(prefListener)

    fun unregisterPrefListener() = prefs(context).unregisterOnSharedPreferenceChangeListener(prefListener)

    /**
     * A null key matches no branch and is ignored.
     */
    private fun dispatch(key: String?) {
        // Keys with no branch, such as the download reminder or the fetch status, cause no
        // callback. All five ad keys share onAdmobPrefsChanged.
        when (key) {
            KEY_BACKGROUND_COLOR -> listener.onBackgroundColorChanged(getBackgroundColor(context))
            KEY_BACKGROUND_IMAGE -> listener.onBackgroundImageChanged(getBackgroundImage(context))
            KEY_FONT_COLOR -> listener.onTextColorChanged(getFontColor(context))
            KEY_FONT -> listener.onTextFontChanged(getFontPref(context))
            KEY_SHOW_WEEK_NUMBER -> listener.onShowWeekNumberChanged(getShowWeekNumber(context))
            KEY_FIRST_DAY_OF_WEEK -> listener.onFirstWeekDayChanged(getFirstDayOfWeek(context))
            KEY_EVENT_COLOR -> listener.onEventColorChanged(getEventColor(context))
            // The listener gets the active state, not the timestamp. Removing the key gives false.
            KEY_REWARD_TIME -> listener.onRewardWatchedStatusChanged(isRewardActive(context))
            KEY_SUB_STATUS -> listener.onSubStatusChanged(getSubStatus(context))
            // Only a signal: the listener reads the format itself through is24HourFormat.
            KEY_TIME_FORMAT -> listener.onTimeFormatChanged()
            in AD_KEYS -> listener.onAdmobPrefsChanged()
        }
    }

    companion object {
        const val KEY_BACKGROUND_COLOR = "background_color"
        const val KEY_BACKGROUND_IMAGE = "background_image"
        const val KEY_FONT_COLOR = "font_color"
        const val KEY_FONT = "font"
        const val KEY_EVENT_COLOR = "event_color"
        const val KEY_FIRST_DAY_OF_WEEK = "first_day_of_week"
        const val KEY_SHOW_WEEK_NUMBER = "show_week_number"
        const val KEY_TIME_FORMAT = "time_format_24"
        const val KEY_REWARD_TIME = "reward_watched_time"
        const val KEY_SUB_STATUS = "sub_status"
        const val KEY_DOWNLOAD_REMIND_TIME = "download_app_remind_time"
        const val KEY_FETCH_STATUS = "fetch_admin_events_status"
        const val KEY_AD_APP_ID = "ad_app_id"
        const val KEY_BANNER_ID = "ad_banner_id"
        const val KEY_BANNER_STATUS = "ad_banner_status"
        const val KEY_INTERSTITIAL_ID = "ad_interstitial_id"
        const val KEY_INTERSTITIAL_STATUS = "ad_interstitial_status"
        /**
         * setAdsPref writes all five in one edit. SharedPreferences still reports each changed key
         * on its own, so the listener may hear onAdmobPrefsChanged several times.
         */
        private val AD_KEYS = setOf(KEY_AD_APP_ID, KEY_BANNER_ID, KEY_BANNER_STATUS, KEY_INTERSTITIAL_ID, KEY_INTERSTITIAL_STATUS)

        /** How long a watched video keeps the ads away. */
        const val REWARD_DURATION_MS = 24 * 60 * 60 * 1000L
        /** How long the download-app dialog stays away after either of its buttons. */
        const val DOWNLOAD_REMIND_DURATION_MS = 3 * 24 * 60 * 60 * 1000L

        private fun prefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        /**
         * The stored string must be a form that Color.parseColor accepts, such as "#RRGGBB", or
         * the call throws.
         */
        private fun color(context: Context, key: String, default: String) =
            Color.parseColor(prefs(context).getString(key, default))

        /**
         * The context is not used: the same style is returned every time.
         */
        fun getCurrentThemeResId(context: Context) = R.style.AppTheme

        fun getBackgroundColor(context: Context) = color(context, KEY_BACKGROUND_COLOR, "#3F51B5")

        fun getFontColor(context: Context) = color(context, KEY_FONT_COLOR, "#FFFFFF")

        fun getEventColor(context: Context) = color(context, KEY_EVENT_COLOR, "#FF4081")

        /**
         * A missing value and an empty one both give null. Any other value is parsed as a Uri.
         */
        fun getBackgroundImage(context: Context): Uri? =
            prefs(context).getString(KEY_BACKGROUND_IMAGE, null)?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }

        /**
         * The !! holds because a default is given whenever the key is absent.
         */
        fun getFontPref(context: Context): String = prefs(context).getString(KEY_FONT, "sans-serif")!!

        /**
         * The day is stored as the enum name, for example "SUNDAY". valueOf throws on any other
         * string.
         */
        fun getFirstDayOfWeek(context: Context): DayOfWeek =
            DayOfWeek.valueOf(prefs(context).getString(KEY_FIRST_DAY_OF_WEEK, DayOfWeek.MONDAY.name)!!)

        fun getShowWeekNumber(context: Context) = prefs(context).getBoolean(KEY_SHOW_WEEK_NUMBER, false)

        fun setShowWeekNumber(show: Boolean, context: Context) =
            prefs(context).edit().putBoolean(KEY_SHOW_WEEK_NUMBER, show).apply()

        /**
         * The time format is 24-hour until the setting is written.
         */
        fun is24HourFormat(context: Context) = prefs(context).getBoolean(KEY_TIME_FORMAT, true)

        fun getSubStatus(context: Context) = prefs(context).getBoolean(KEY_SUB_STATUS, false)

        fun setSubStatus(context: Context, subscribed: Boolean) =
            prefs(context).edit().putBoolean(KEY_SUB_STATUS, subscribed).apply()

        /**
         * A missing key or a 0 means no reward. For example, a reward watched 23 hours ago gives
         * 82,800,000 < 86,400,000, so it is active; at exactly 24 hours it is not.
         */
        fun isRewardActive(context: Context): Boolean {
            val watched = prefs(context).getLong(KEY_REWARD_TIME, 0L)
            return watched > 0L && System.currentTimeMillis() - watched < REWARD_DURATION_MS
        }

        fun setRewardWatched(context: Context) =
            prefs(context).edit().putLong(KEY_REWARD_TIME, System.currentTimeMillis()).apply()

        /** Ends a reward whose time is over, which reports the change to the listeners. */
        fun updateRewardWatchedStatus(context: Context) {
            // Only an expired entry is removed. The removal reaches dispatch as a change to
            // KEY_REWARD_TIME, and isRewardActive then reports false.
            if (prefs(context).contains(KEY_REWARD_TIME) && !isRewardActive(context)) {
                prefs(context).edit().remove(KEY_REWARD_TIME).apply()
            }
        }

        /**
         * Works like isRewardActive with a three-day window, which is 259,200,000 ms.
         */
        fun isDownloadAppActive(context: Context): Boolean {
            val remindedAt = prefs(context).getLong(KEY_DOWNLOAD_REMIND_TIME, 0L)
            return remindedAt > 0L && System.currentTimeMillis() - remindedAt < DOWNLOAD_REMIND_DURATION_MS
        }

        fun setRemindDownloadApp(context: Context) =
            prefs(context).edit().putLong(KEY_DOWNLOAD_REMIND_TIME, System.currentTimeMillis()).apply()

        fun getFetchAdminEventsStatus(context: Context) = prefs(context).getBoolean(KEY_FETCH_STATUS, false)

        /**
         * A null context skips the write without any error.
         */
        fun onFetchAdminEventsStatus(context: Context?, success: Boolean) {
            context?.let { prefs(it).edit().putBoolean(KEY_FETCH_STATUS, success).apply() }
        }

        /**
         * A null context skips the write. Otherwise all five values are written together in one
         * edit.
         */
        fun setAdsPref(appId: String, bannerId: String, bannerStatus: Int, interstitialId: String, interstitialStatus: Int, context: Context?) {
            context?.let {
                prefs(it).edit().putString(KEY_AD_APP_ID, appId).putString(KEY_BANNER_ID, bannerId)
                    .putInt(KEY_BANNER_STATUS, bannerStatus).putString(KEY_INTERSTITIAL_ID, interstitialId)
                    .putInt(KEY_INTERSTITIAL_STATUS, interstitialStatus).apply()
            }
        }

        /**
         * null until setAdsPref has stored an id.
         */
        fun getBannerId(context: Context) = prefs(context).getString(KEY_BANNER_ID, null)

        fun getInterstitialId(context: Context) = prefs(context).getString(KEY_INTERSTITIAL_ID, null)

        /** Ads are on until the server's prefs say otherwise. */
        fun isBannerEnabled(context: Context) = prefs(context).getInt(KEY_BANNER_STATUS, 1) == 1

        /**
         * Only the stored value 1 means enabled; any other stored int turns the interstitial off.
         */
        fun isInterstitialEnabled(context: Context) = prefs(context).getInt(KEY_INTERSTITIAL_STATUS, 1) == 1

        /** The exit dialog is where the interstitial ad is offered, so it follows the interstitial status. */
        fun shouldShowExitDialog(context: Context) = isInterstitialEnabled(context)
    }
}

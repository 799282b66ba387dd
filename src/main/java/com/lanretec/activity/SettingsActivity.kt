/*
 * Hosts the preferences screen from R.xml.preferences in a fragment that fills the activity's
 * content view. Two preferences are handled in code. The background-image one opens the system
 * document picker and stores the chosen URI string. The clear one removes that stored key. Both
 * write through the fragment's preference manager.
 */
package com.lanretec.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.lanretec.R
import com.lanretec.util.CustomizationHelper

/** The app's settings, kept in the default SharedPreferences that CustomizationHelper reads. */
class SettingsActivity : AppCompatActivity() {

    companion object {
        fun startActivity(context: Context) = context.startActivity(Intent(context, SettingsActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation. After recreation the fragment manager restores the fragment
        // itself, and another replace would swap it for a fresh one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        /**
         * Registered as a property initializer, which is before the fragment is created, as
         * registerForActivityResult requires. A null URI means the picker was cancelled, and
         * nothing is stored.
         */
        private val pickImage = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri != null) {
                // Keeps the image readable after a restart; some providers don't offer it.
                try {
                    requireContext().contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: Exception) {
                }
                // apply() writes asynchronously; readers of the same SharedPreferences see the new
                // value at once.
                preferenceManager.sharedPreferences.edit()
                    .putString(CustomizationHelper.KEY_BACKGROUND_IMAGE, uri.toString()).apply()
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            findPreference<Preference>(CustomizationHelper.KEY_BACKGROUND_IMAGE)?.setOnPreferenceClickListener {
                // OpenDocument takes a MIME type array, so any image type can be chosen. Returning
                // true marks the click as handled.
                pickImage.launch(arrayOf("image/*"))
                true
            }
            findPreference<Preference>(KEY_CLEAR_BACKGROUND_IMAGE)?.setOnPreferenceClickListener {
                // The key is removed rather than set to an empty string, so a later read finds it
                // absent.
                preferenceManager.sharedPreferences.edit().remove(CustomizationHelper.KEY_BACKGROUND_IMAGE).apply()
                true
            }
        }

        companion object {
            /**
             * Must equal the key of the clear preference in R.xml.preferences. Otherwise
             * findPreference returns null and no click handler is attached.
             */
            const val KEY_CLEAR_BACKGROUND_IMAGE = "clear_background_image"
        }
    }
}

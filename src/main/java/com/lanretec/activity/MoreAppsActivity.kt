package com.lanretec.activity

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

/** A placeholder screen: the menu item that opens it is always hidden. */
class MoreAppsActivity : AppCompatActivity() {

    companion object {
        /**
         * Lets callers start the screen without building the intent themselves.
         */
        fun startActivity(context: Context) = context.startActivity(Intent(context, MoreAppsActivity::class.java))
    }
}

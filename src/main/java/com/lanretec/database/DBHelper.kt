/*
 * Declares the Room database holding the events table, and keeps one lazily built instance of it
 * behind a double-checked lock.
 */
package com.lanretec.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [EventEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun eventDAO(): EventDAO
}

/** Holds the app's one database. */
class DBHelper private constructor(context: Context) {

    /**
     * Uses the application context, so the instance holds no activity.
     */
    val db: AppDatabase = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "events.db").build()

    companion object {
        @Volatile
        private var instance: DBHelper? = null

        fun getInstance(context: Context?): DBHelper? {
            // With a null context, only an already built instance is returned, or null when none
            // exists yet.
            if (context == null) return instance
            // Checked again inside the lock, so two threads cannot both build a database.
            return instance ?: synchronized(this) { instance ?: DBHelper(context).also { instance = it } }
        }

        /** Closes and forgets the instance, so the next call opens the database again. */
        fun reset() = synchronized(this) {
            instance?.db?.close()
            instance = null
        }
    }
}

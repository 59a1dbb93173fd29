/*
 * Room database holding only the appserver_info table, built once per process behind a
 * double-checked singleton so all callers share one instance. Version 1 upgrades to version 2
 * through a migration that adds the header column. For any other version gap with no migration,
 * Room drops and recreates the table, which discards every stored row.
 */
package com.jalvozo.xunyu.utils.statistics

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [AppServerInfo::class], version = 2, exportSchema = false)
abstract class AppServerDatabase : RoomDatabase() {
    abstract fun getAppServerInfoDao(): AppServerInfoDao

    companion object
    {
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rows stored under version 1 keep a null header after this upgrade.
                database.execSQL("ALTER TABLE appserver_info  ADD COLUMN header text")
            }
        }

        @Volatile
        private var instance: AppServerDatabase? = null

        fun getInstance(context: Context): AppServerDatabase {
            // The volatile field is read first without locking, then checked again under the lock,
            // so concurrent first calls build only one database.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }
        }

        fun getMigration(): Migration {
            return MIGRATION_1_2
        }

        private fun buildDatabase(context: Context): AppServerDatabase {
            val builder = Room.databaseBuilder(
                context,
                AppServerDatabase::class.java,
                "appserver_info_db"
            )
            builder.addMigrations(getMigration())
            builder.fallbackToDestructiveMigration()
            return builder.build()
        }
    }
}

/*
 * Process-wide singleton that sends log writes, reads and deletes to the DAO of the shared
 * database, always through the application context. The DAO calls run on the calling thread, and
 * the callers in StatisticsUtil make them from coroutines.
 */
package com.jalvozo.xunyu.utils.statistics

import android.content.Context
import android.text.TextUtils

class AppServerLogStore {

    companion object {

        @Volatile
        private var instance: AppServerLogStore? = null

        fun getInstance(): AppServerLogStore {
            return instance ?: synchronized(this) {
                instance ?: AppServerLogStore().also { instance = it }
            }
        }
    }

    /**
     * A row whose log body is null or empty is dropped without storing anything. A null header is
     * still accepted.
     */
    fun saveLog(context: Context, header: String?, logInfo: String?) {
        var appServerInfo: AppServerInfo? = AppServerInfo(header, logInfo)
        if (TextUtils.isEmpty(appServerInfo!!.logInfo)) {
            appServerInfo = null
        }
        if (appServerInfo != null) {
            AppServerDatabase.getInstance(context.applicationContext)
                .getAppServerInfoDao()?.insert(appServerInfo)
        }
    }

    /**
     * A row matches only when its stored header is exactly the same string that saveLog wrote.
     */
    fun getLogsByHeader(context: Context, header: String): List<AppServerInfo>? {
        return AppServerDatabase.getInstance(context.applicationContext).getAppServerInfoDao()
            ?.getByHeader(header)
    }

    fun getAllLogs(context: Context): List<AppServerInfo>? {
        return AppServerDatabase.getInstance(context.applicationContext).getAppServerInfoDao()
            ?.getAll()
    }

    fun deleteByIds(context: Context, ids: List<Long>) {
        AppServerDatabase.getInstance(context.applicationContext).getAppServerInfoDao()
            ?.deleteByIds(ids)
    }
}

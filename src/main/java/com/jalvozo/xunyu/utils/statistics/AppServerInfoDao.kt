/*
 * Room queries over appserver_info that read all rows, or only rows with one exact header, newest
 * id first. They also insert one row and delete rows by a list of ids.
 */
package com.jalvozo.xunyu.utils.statistics

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AppServerInfoDao {

    @Query("SELECT * FROM appserver_info ORDER BY id DESC")
    fun getAll(): List<AppServerInfo>

    @Query("SELECT * FROM appserver_info WHERE header = :header ORDER BY id DESC")
    fun getByHeader(header: String): List<AppServerInfo>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(appServerInfo: AppServerInfo)

    @Query("DELETE FROM appserver_info WHERE id IN (:ids)")
    fun deleteByIds(ids: List<Long>)
}

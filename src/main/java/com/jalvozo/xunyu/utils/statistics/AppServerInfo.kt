/*
 * Room entity for one stored log row, holding a nullable header string and a nullable log body,
 * with an id that Room assigns on insert.
 */
package com.jalvozo.xunyu.utils.statistics

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "appserver_info")
data class AppServerInfo(

    @ColumnInfo(name = "header") val header: String? = null,
    @ColumnInfo(name = "log_info") val logInfo: String? = null
) : Serializable {
    /**
     * Leaving the id at 0 marks it as unset, so each insert gets a newly generated id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id:Long = 0
}

/*
 * Builds JSON log payloads and either posts them to one fixed gateway endpoint or queues them in
 * the local Room store for a later batch upload. A queued event is stored with the current
 * user-agent headers, serialized as JSON, as its row header. uploadAppserverLog then groups stored
 * rows by header and posts each group with the parsed header as request tags. It deletes the sent
 * rows only from the success callback. Storage and upload run on GlobalScope coroutines, so
 * callers return before that work finishes.
 */
package com.jalvozo.xunyu.utils.statistics

import android.text.TextUtils
import com.jalvozo.xunyu.BaseApplication
import com.jalvozo.xunyu.http.AppRequest
import com.jalvozo.xunyu.http.HttpClient
import com.jalvozo.xunyu.http.Response
import com.jalvozo.xunyu.http.ResponseCallback
import com.jalvozo.xunyu.utils.HttpHeaderUtils
import com.jalvozo.xunyu.utils.SystemUtils
import com.orhanobut.logger.Logger
import java.util.HashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StatisticsUtil {

    @JvmStatic
    @JvmOverloads
    fun postLogWithCallback(url: String?, params: Map<String, Any?>?, callback: ResponseCallback<String>?, tags: Map<String, String>? = null) {
        // Tags are handed to the AppRequest constructor rather than written into the JSON body.
        val request = if (tags != null)
        {
            AppRequest(String::class.java, "https://appserver.example/appserver/gateway/app/v1", callback, tags)
        }
        else
        {
            AppRequest(String::class.java, "https://appserver.example/appserver/gateway/app/v1", callback)
        }

        // For url "a" and params {k=1} the body is {"url":"a","params":{"k":1}}. Params are left
        // out when null or empty, and a null url drops the key. On a JSONException, whatever was
        // already put is still sent.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("url", url)
            if (!params.isNullOrEmpty())
            {
                val paramsObject = JSONObject()
                params.forEach {
                    paramsObject.put(it.key, it.value)
                }
                jsonObject.put("params", paramsObject)
            }
        } catch (ignore: JSONException) {
        }
        request.setBodyJson(jsonObject.toString())
        HttpClient.getInstance().post(request)
    }

    @JvmStatic
    fun postLogWithTags(url: String?, params: Map<String, Any?>?, tags: Map<String, Any?>?) {
        val request = AppRequest(String::class.java, "https://appserver.example/appserver/gateway/app/v1", null)
        val jsonObject = JSONObject()
        try {
            jsonObject.put("url", url)
            if (!params.isNullOrEmpty())
            {
                val paramsObject = JSONObject()
                params.forEach {
                    paramsObject.put(it.key, it.value)
                }
                jsonObject.put("params", paramsObject)
            }
            if (!tags.isNullOrEmpty())
            {
                val tagsObject = JSONObject()
                tags.forEach {
                    tagsObject.put(it.key, it.value)
                }
                jsonObject.put("loggerTags", tagsObject)
            }
        } catch (ignore: JSONException) {
        }
        request.setBodyJson(jsonObject.toString())
        HttpClient.getInstance().post(request)
    }

    @JvmStatic
    fun logAppServerEvent(url: String?, params: Map<String, Any?>?, tags: Map<String, Any?>?, postDirectly: Boolean) {
        if (postDirectly)
        {
            postLogWithTags(url, params, tags)
            return
        }
        val jsonObject = JSONObject()
        try {
            jsonObject.put("url", url)
            // The timestamp is in seconds, e.g. 12345678 ms becomes 12345.
            jsonObject.put("logTimeStamp", System.currentTimeMillis() / 1000)
            if (!params.isNullOrEmpty())
            {
                val paramsObject = JSONObject()
                params.forEach {
                    paramsObject.put(it.key, it.value)
                }
                jsonObject.put("params", paramsObject)
            }
            if (!tags.isNullOrEmpty())
            {
                val tagsObject = JSONObject()
                tags.forEach {
                    tagsObject.put(it.key, it.value)
                }
                jsonObject.put("loggerTags", tagsObject)
            }
        } catch (ignore: JSONException) {
        }

        // The headers are read when the event is saved, so a later upload groups events by the
        // headers that were in effect when each one was logged.
        GlobalScope.launch {
            val headers = HttpHeaderUtils.buildUserAgentHeaders()
            val jsonHeaders = JSONObject(headers)
            AppServerLogStore.getInstance().saveLog(
                BaseApplication.appContext,
                jsonHeaders.toString(),
                jsonObject.toString()
            )
        }
    }

    @JvmStatic
    fun uploadAppserverLog() {
        // Without a network connection nothing is read or sent, and stored rows wait for a later
        // call.
        if (!SystemUtils.isNetworkConnected(BaseApplication.appContext))
        {
            return
        }
        GlobalScope.launch {
            val appServerInfoList = AppServerLogStore.getInstance().getAllLogs(BaseApplication.appContext)
            // Rows are walked newest first; for each non-empty header, every row sharing that
            // exact header is gathered into one batch.
            appServerInfoList?.forEach { appServerInfo ->
                val header = appServerInfo.header ?: ""
                if (!TextUtils.isEmpty(header)) {
                    val logList = AppServerLogStore.getInstance().getLogsByHeader(BaseApplication.appContext, header)
                    val idList = mutableListOf<Long>()
                    val logs = JSONArray()
                    // Bodies that fail to parse as JSON are skipped and keep their rows, since
                    // only the ids of parsed entries go into idList.
                    logList?.forEach { info ->
                        info.logInfo?.let {
                            try {
                                logs.put(JSONObject(it))
                                idList.add(info.id)
                            } catch (ignore: Exception) {
                            }
                        }
                    }
                    if (logs.length() > 0) {
                        val params = HashMap<String, Any?>()
                        // The batch is sent as one JSON array string under params.logs, e.g.
                        // "[{...},{...}]", not as a nested array.
                        params["logs"] = logs.toString()
                        val stringMap: Map<String, String>? = try {
                            // The stored header JSON, flattened to string values, becomes the
                            // request tags for this batch.
                            jsonToMap(JSONObject(header))
                        } catch (e: JSONException) {
                            Logger.t("StatisticsLog").e("JSONException uploadAppserverLog e= $e")
                            null
                        }
                        // A header that cannot be parsed ends the whole upload run
                        if (stringMap == null) {
                            return@launch
                        }
                        postLogWithCallback("dueros://appserver/offlineLog/batch", params, object : ResponseCallback<String> {
                            override fun onError(statusCode: Int, error: Throwable) {
                                Logger.t("StatisticsLog").e("uploadAppserverLog onFail code=$statusCode")
                            }

                            // Deletion happens only on success, so after an error the same rows
                            // stay stored and are sent again by a later run.
                            override fun onSuccess(response: Response<String>) {
                                GlobalScope.launch {
                                    AppServerLogStore.getInstance().deleteByIds(BaseApplication.appContext, idList)
                                }
                            }
                        }, stringMap)
                    }
                }
            }
        }
    }

    /**
     * Each top-level key maps to its optString value, so numbers and nested objects become their
     * string form, e.g. {"a":1} gives a -> "1".
     */
    private fun jsonToMap(json: JSONObject): Map<String, String> {
        val map: MutableMap<String, String> = HashMap()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next().toString()
            val value = json.optString(key)
            map[key] = value
        }
        return map
    }
}

/*
 * Turns the callback-based POST into a suspend function: the coroutine waits for the server and
 * resumes once, with a Result holding either the parsed places or the failure.
 */
package com.lorlelor.findlocation.wzpoi

import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.location.wzpoi.SearchPoiResult
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.resume

/**
 * Place search: the places whose name holds keyWord in the given city.
 */
object SearchPoiApi {
    private const val URL = "http://api.example/usercenter/app/searchPoi"

    suspend fun search(keyWord: String, city: String): Result<List<SearchPoiResult>> =
        suspendCancellableCoroutine { continuation ->
            LocationNetworkUtil.sendPostSecret(URL, mapOf("keyword" to keyWord, "city" to city), { response ->
                val result = runCatching {
                    val json = JSONObject(response)
                    // A missing code or an unparsable body also throws, and runCatching turns
                    // every such throw into Result.failure. For example, {"code":500,"msg":"x"}
                    // gives a failure with message "x".
                    if (json.getInt("code") != 200) {
                        throw IOException(json.optString("msg", "搜索失败"))
                    }
                    // A missing or non-array data field gives an empty list, so {"code":200}
                    // succeeds with no places.
                    val data = json.optJSONArray("data")?.toString() ?: "[]"
                    Gson().fromJson(data, Array<SearchPoiResult>::class.java).toList()
                }
                if (continuation.isActive) continuation.resume(result)
            }, {
                if (continuation.isActive) continuation.resume(Result.failure(IOException("网络异常，请稍后重试")))
            })
        }
}

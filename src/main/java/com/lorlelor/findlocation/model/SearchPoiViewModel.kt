/*
 * Wraps the Tencent location search client for two queries. searchAddress suspends until a keyword
 * search within a city region answers and returns it as a Result. inputTipsQuery fires a
 * suggestion request and pushes its entries into tipListLiveData. The client is created lazily on
 * first use and shared by both calls.
 */
package com.lorlelor.findlocation.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.tencent.lbssearch.TencentSearch
import com.tencent.lbssearch.httpresponse.BaseObject
import com.tencent.lbssearch.httpresponse.HttpResponseListener
import com.tencent.lbssearch.`object`.param.SearchParam
import com.tencent.lbssearch.`object`.param.SuggestionParam
import com.tencent.lbssearch.`object`.result.SearchResultObject
import com.tencent.lbssearch.`object`.result.SuggestionResultObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SearchPoiViewModel(application: Application) : AndroidViewModel(application) {

    private val poiSearch: TencentSearch by lazy {
        TencentSearch(application)
    }

    val tipListLiveData = MutableLiveData<List<SuggestionResultObject.SuggestionData>>()

    /**
     * Turns the callback API into a suspend call. A failure becomes an Exception with the message
     * "statusCode,message", and a null success body is also reported as a failure carrying the
     * status code.
     */
    suspend fun searchAddress(keyWord: String, cityName: String): Result<SearchResultObject> = suspendCoroutine { con ->
        poiSearch.search(SearchParam(keyWord, SearchParam.Region(cityName)), object : HttpResponseListener<BaseObject> {
            override fun onSuccess(statusCode: Int, baseObject: BaseObject?) {
                baseObject ?: return con.resume(Result.failure(Exception("$statusCode,null")))
                con.resume(Result.success(baseObject as SearchResultObject))
            }

            override fun onFailure(statusCode: Int, message: String?, throwable: Throwable?) {
                con.resume(Result.failure(Exception("$statusCode,$message")))
            }
        })
    }

    fun inputTipsQuery(keyWord: String, cityName: String) {
        poiSearch.suggestion(
            SuggestionParam(keyWord, cityName),
            object : HttpResponseListener<BaseObject> {
                override fun onSuccess(p0: Int, p1: BaseObject?) {
                    // A null response or null data list returns early, leaving the previous tips
                    // in tipListLiveData unchanged.
                    val list = (p1 ?: return) as SuggestionResultObject
                    val data = list.data ?: return
                    tipListLiveData.value = data
                }

                // Failures are dropped, so observers keep whatever tips were last posted.
                override fun onFailure(p0: Int, p1: String?, p2: Throwable?) {

                }
            }
        )
    }
}

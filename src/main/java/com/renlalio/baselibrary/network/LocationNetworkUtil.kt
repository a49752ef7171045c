package com.renlalio.baselibrary.network

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.BaseConstant

/**
 * Requests to the app's servers. The system property `findlocation.server` (e.g.
 * http://127.0.0.1:4321), when set, replaces the scheme and host of http://api.example and
 * http://position.example; without it the URLs go out as written.
 */
object LocationNetworkUtil {

    private val hosts = listOf("http://api.example/", "http://position.example/")

    /**
     * POSTs params and extra as form fields (null values left out) through BaseConstant.volley and
     * hands the body to ok, or the error text to err, on the main thread.
     */
    fun sendPostSecret(
        url: String,
        params: Map<String, Any?>,
        ok: (String) -> Unit,
        err: (String) -> Unit,
        extra: Map<String, String>? = null
    ) {
        val request = object : StringRequest(Method.POST, resolve(url), Response.Listener { ok(it) },
            Response.ErrorListener { err(it.message ?: it.toString()) }) {
            override fun getParams(): MutableMap<String, String> {
                val fields = mutableMapOf<String, String>()
                params.forEach { (k, v) -> if (v != null) fields[k] = v.toString() }
                extra?.let { fields.putAll(it) }
                return fields
            }
        }
        BaseConstant.volley.add(request)
    }

    private fun resolve(url: String): String {
        val server = System.getProperty("findlocation.server") ?: return url
        val host = hosts.firstOrNull { url.startsWith(it) } ?: return url
        return server.trimEnd('/') + url.substring(host.length - 1)
    }
}

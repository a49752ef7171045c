package com.lorlelor.findlocation

import android.app.Activity
import android.os.Looper
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.model.LoginViewModel
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Class rule: starts stubs/server on a free port and points the app's setting (the system property
 * findlocation.server) at it. The sandbox loads its own copy of the test class, so everything but
 * the process is read back from that property.
 */
class StubServer : ExternalResource() {
    private var process: Process? = null

    val baseUrl: String get() = System.getProperty("findlocation.server")

    override fun before() {
        val p = ProcessBuilder("python3", "stubs/server/server.py", "0")
            .directory(File(System.getProperty("user.dir")))
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        process = p
        val line = p.inputStream.bufferedReader().readLine() ?: error("stubs/server did not start")
        System.setProperty("findlocation.server", "http://127.0.0.1:" + line.substringAfterLast(' '))
    }

    override fun after() {
        process?.destroy()
        process?.waitFor()
        System.clearProperty("findlocation.server")
    }

    fun call(path: String, params: Map<String, Any?> = emptyMap()): JSONObject {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { out ->
            out.write(params.filterValues { it != null }.entries.joinToString("&") {
                it.key + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
            }.toByteArray())
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    fun smsCode(mobile: String): String = call("/test/sms", mapOf("mobile" to mobile)).getString("data")
}

/** Idles the main looper until condition holds (Volley answers arrive through it), else fails. */
fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out after $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** Idles the main looper until get() gives a value (each call may consume one), then gives it. */
fun <T : Any> waitForValue(get: () -> T?): T {
    var value: T? = null
    waitFor { get()?.also { value = it } != null }
    return value!!
}

/** Logs into (making it if needed) the account holding mobile through LoginViewModel.phoneLogin. */
fun loginAs(mobile: String): UserInfo2 {
    waitFor { UserInfo2.userInfo != null } // the app start's visitor login is done first
    val login = LoginViewModel()
    var sent = false
    login.getVerifyCode("", mobile, { sent = true }, { throw AssertionError(it) })
    waitFor { sent }
    login.phoneLogin(mobile, StubServer().smsCode(mobile), null, {}, { throw AssertionError(it) })
    waitFor { UserInfo2.userInfo?.user_mobile == mobile }
    return UserInfo2.userInfo!!
}

/** A fresh 11-digit mobile. */
fun newPhone() = "13" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')

/** A and B, made friends through the server's own endpoints; A is logged in. */
fun StubServer.friendPair(): Pair<UserInfo2, UserInfo2> {
    val b = loginAs(newPhone())
    val a = loginAs(newPhone())
    val m = call("/usercenter/app/addFriend", mapOf("user_id" to a.user_id, "mobile" to b.user_mobile))
    call("/usercenter/app/dealFriendRequest",
        mapOf("user_id" to b.user_id, "message_id" to m.getJSONObject("data").getInt("id"), "status" to 2))
    return a to b
}

/**
 * Rule: the screens a test builds through open() are destroyed after it. HomeActivity observes
 * app-wide LiveData, so a screen left running would react in later tests.
 */
class Screens : ExternalResource() {
    private val opened = ArrayList<ActivityController<out Activity>>()

    fun <T : Activity> open(controller: ActivityController<T>): ActivityController<T> =
        controller.setup().also { opened += it }

    override fun after() = opened.forEach { it.pause().stop().destroy() }
}

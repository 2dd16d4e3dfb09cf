/*
 * Shared helpers for the Robolectric tests. open builds an activity through its full lifecycle,
 * click and type drive views, text, started and toast read results, and idle and waitUntil pump
 * the main looper. ApiServer runs the Python API script as a child process on the port parsed from
 * strings.xml and records the captcha codes it prints. WithApiServer ties one server to each test
 * class.
 */
package com.melnovio.speed_library

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs every task on the paused main looper that is due now. Delayed tasks wait until the clock
 * moves.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** Idles the main looper until [done], for work that runs on other threads (OkHttp, Glide). */
fun waitUntil(what: String, done: () -> Boolean) {
    // 400 rounds of 25 ms cap the wait at about ten seconds, plus the time spent idling and
    // checking.
    repeat(400) {
        idle()
        if (done()) return
        Thread.sleep(25)
    }
    fail("timed out waiting for $what")
}

/**
 * setup() takes the activity through create, start, postCreate, resume and visible. A null intent
 * makes Robolectric use its default launch intent.
 */
fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    // Idling after the click runs what the click posted, so callers can assert straight away.
    idle()
}

/**
 * Each call pops one recorded intent, and a later call gives the next one or null.
 */
fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity

/** Runs the stand-in API server for the test class that extends it. */
abstract class WithApiServer {
    companion object {
        lateinit var server: ApiServer

        @JvmStatic @org.junit.BeforeClass fun startServer() { server = ApiServer() }

        @JvmStatic @org.junit.AfterClass fun stopServer() = server.stop()
    }
}

/** stubs/api_server.py on the port of the app's base-URL setting; the captcha codes it prints, by account. */
class ApiServer {
    val codes = ConcurrentHashMap<String, String>()
    /**
     * The port comes from api_base_url in strings.xml, read relative to the working directory. !!
     * fails construction when the pattern is not found.
     */
    private val port = Regex("api_base_url\">http://[^:]+:(\\d+)")
        .find(File("src/main/res/values/strings.xml").readText())!!.groupValues[1]
    private val process = ProcessBuilder("python3", "stubs/api_server.py", port).redirectErrorStream(true).start()

    init {
        val lines = process.inputStream.bufferedReader()
        // readLine blocks until the script prints its first line. That line must start with
        // listening, and null (the script has exited) fails the check.
        check(lines.readLine()?.startsWith("listening") == true) { "API server did not start" }
        Thread {
            // A daemon thread keeps draining the child's output. Lines of the form "captcha
            // account code" fill codes, and a later line for the same account replaces the earlier
            // code.
            lines.forEachLine { line -> line.split(" ").takeIf { it[0] == "captcha" }?.let { codes[it[1]] = it[2] } }
        }.apply { isDaemon = true }.start()
    }

    fun stop() {
        process.destroy()
        // waitFor returns once the child has exited, before the next class starts its own server
        // on the same port.
        process.waitFor()
    }
}

fun Activity.type(id: Int, text: String) = findViewById<android.widget.EditText>(id).setText(text)

/** Waits for the config that the app's start fetches from the stand-in server. */
fun awaitServerConfig() = waitUntil("the app's config fetch") { helper.AppPreferences.getConfig() != null }

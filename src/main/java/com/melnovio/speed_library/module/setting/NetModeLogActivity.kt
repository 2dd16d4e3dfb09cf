/*
 * Polls NetModeLogger every 3 seconds on the main thread while the screen is resumed, and shows
 * the log text, or a placeholder when it is empty. onResume starts the repeating task and onPause
 * stops it. refreshLog only touches the views when the text has changed.
 */
package com.melnovio.speed_library.module.setting

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.melnovio.speed_library.R
import base.BaseActivity
import log.NetModeLogger

class NetModeLogActivity : BaseActivity() {
    /**
     * While false, every change to the shown log scrolls the view to its bottom.
     */
    private var autoScroll = false
    private var lastLog: String = ""
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself 3000 ms after each refresh, so once posted it repeats until removeCallbacks
     * stops it.
     */
    private val logRefreshTask = object : Runnable {
        override fun run() {
            refreshLog()
            handler.postDelayed(this, 3000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(logRefreshTask)
    }

    override fun onResume() {
        super.onResume()
        // Removing first means repeated onResume calls still leave only one polling chain.
        handler.removeCallbacks(logRefreshTask)
        handler.post(logRefreshTask)
    }

    // 去重，仅变化时才setText
    private fun refreshLog() {
        val textView = findViewById<TextView>(R.id.tv_log) ?: return
        val scrollView = findViewById<ScrollView>(R.id.scrollView) ?: return
        val log = NetModeLogger.getLogs()
        val displayLog = if (log.isEmpty()) "暂无日志，等待域名检测..." else log
        // lastLog holds the text as shown, placeholder included, so an unchanged log skips both
        // setText and the scroll.
        if (displayLog == lastLog) return
        lastLog = displayLog
        textView.text = displayLog
        if (!autoScroll) {
            // 延迟滚动到底部，确保新内容已布局
            scrollView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
        }
    }
}

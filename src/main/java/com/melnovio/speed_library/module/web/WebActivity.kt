package com.melnovio.speed_library.module.web

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseActivity
import com.melnovio.speed_library.R

/** Shows the page of the "url" extra inside the app, under the "title" extra. */
class WebActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        findViewById<TextView>(R.id.headerbar_title).text = intent.getStringExtra("title")
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener { finish() }
        findViewById<WebView>(R.id.web_view).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra("url") ?: "")
        }
    }
}

package com.melnovio.speed_library.module.appagent

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import base.BaseActivity
import com.melnovio.speed_library.R
import helper.AppPreferences

/** Picks the apps that use the proxy in app route mode. */
class AgentActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agent)
        findViewById<TextView>(R.id.headerbar_title).text = "选择APP"
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener { finish() }

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = packageManager.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.packageName to it.loadLabel(packageManager).toString() }
            .distinctBy { it.first }
            .sortedBy { it.second }
        val listView = findViewById<ListView>(R.id.lv_apps)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, apps.map { it.second })
        val saved = AppPreferences.getAgentApps()
        apps.forEachIndexed { i, app -> listView.setItemChecked(i, app.first in saved) }
        listView.setOnItemClickListener { _, _, _, _ ->
            AppPreferences.setAgentApps(apps.filterIndexed { i, _ -> listView.isItemChecked(i) }.map { it.first }.toSet())
        }
    }
}

package com.melnovio.speed_library.module.setting

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseActivity
import com.melnovio.speed_library.R
import tools.AppUtils
import utils.ValidatorUtils

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.headerbar_title).text = "关于我们"
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.iv_logo).setImageDrawable(ValidatorUtils.logoDrawable(this))
        findViewById<TextView>(R.id.tv_app_name).text = ValidatorUtils.getAppLabel()
        findViewById<TextView>(R.id.tv_version_name).text = "V${AppUtils.getVersionName(this)}"
    }
}

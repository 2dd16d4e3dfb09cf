package com.melnovio.speed_library

import android.app.Activity
import android.content.Intent
import android.view.View
import com.melnovio.speed_library.module.appagent.AgentActivity
import com.melnovio.speed_library.module.login.UpdatePwdActivity
import com.melnovio.speed_library.module.login.UpdateUsernameActivity
import com.melnovio.speed_library.module.setting.AboutActivity
import com.melnovio.speed_library.module.setting.ConnectProtectActivity
import com.melnovio.speed_library.module.setting.FindUsActivity
import com.melnovio.speed_library.module.setting.InfoActivity
import com.melnovio.speed_library.module.setting.RouteModelActivity
import com.melnovio.speed_library.module.setting.SettingActivity
import com.melnovio.speed_library.module.web.WebActivity
import dialog.CommonDialog
import helper.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The app's start against the stand-in API server, and every screen opening with its own layout. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : WithApiServer() {
    @Test
    fun startStoresTheServersConfig() {
        awaitServerConfig()
        assertEquals(3, AppPreferences.getConfig()!!.login_device_limit)
        assertEquals("http://127.0.0.1:18765/faq", AppPreferences.getConfig()!!.faq_url)
    }

    @Test
    fun everyScreenOpensWithItsLayout() {
        val titles = mapOf(SettingActivity::class.java to "设置", RouteModelActivity::class.java to "路由模式",
            ConnectProtectActivity::class.java to "常驻后台设置", InfoActivity::class.java to "个人中心",
            FindUsActivity::class.java to "官网/下载", UpdatePwdActivity::class.java to "修改密码",
            UpdateUsernameActivity::class.java to "换绑账号", AboutActivity::class.java to "关于我们",
            AgentActivity::class.java to "选择APP")
        for ((screen, title) in titles) assertEquals(title, open(screen as Class<out Activity>).text(R.id.headerbar_title))
        val web = Intent().putExtra("title", "网页").putExtra("url", "about:blank")
        assertEquals("网页", open(WebActivity::class.java, web).text(R.id.headerbar_title))
    }

    @Test
    fun updateRowOffersTheNewerVersionsDownload() {
        val a = open(SettingActivity::class.java)
        a.click(R.id.rl_update)
        waitUntil("the update dialog") { ShadowDialog.getLatestDialog() is CommonDialog }
        assertEquals(101, AppPreferences.getLatestVersionCode())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        val download = a.started()!!
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("http://127.0.0.1:18765/files/app.apk", download.dataString)
    }
}

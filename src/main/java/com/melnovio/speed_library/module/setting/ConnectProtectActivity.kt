/*
 * Shows a screen that helps keep the VPN service running in the background. It has four static
 * guide cards and live status tags for the battery-optimization exemption and the notification
 * permission. updateStatus reads both states from PowerManager and NotificationManagerCompat and
 * switches each tag and its action button; it runs in onCreate and again in onResume, so returning
 * from a system settings screen refreshes the tags. The battery and notification buttons share the
 * requesting flag, which is set before a settings screen or permission request is launched and
 * cleared by onResume, a one-second delayed callback or the PermissionX result. The FAQ button
 * opens the configured address or falls back to an in-app web page.
 */
package com.melnovio.speed_library.module.setting

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import com.permissionx.guolindev.PermissionX
import com.melnovio.speed_library.R
import base.BaseActivity
import utils.AppSettings
import helper.AppPreferences
import utils.ValidatorUtils

class ConnectProtectActivity : BaseActivity(), View.OnClickListener {

    // Blocks repeated taps while a settings screen or permission request is pending
    private var requesting: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_protect)
        initViews()
        bindClickListeners()
        updateStatus()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from any launched settings screen ends the pending request, so the flag is
        // released here; the tags are then re-read because the user may have changed either
        // setting there.
        requesting = false
        updateStatus()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.headerbar_title).text = "常驻后台设置"

        // Show samsung section only for Samsung devices
        if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
            findViewById<LinearLayout>(R.id.ll_samsung).visibility =
                View.VISIBLE
        }

        bindGuide(findViewById<View>(R.id.guide_1), "1", "需允许自启动",
            "部分安卓手机默认禁止应用自启动。VPN服务在后台被系统关闭后，无法自动恢复运行。\n\n" +
                "请前往「设置 → 应用管理 → 本应用」，找到\"自启动\"选项并开启。")

        bindGuide(findViewById<View>(R.id.guide_2), "2", "需关闭后台运行限制",
            "部分系统会限制后台应用的网络访问和CPU使用，即使VPN服务在运行，也可能无法正常收发数据。\n\n" +
                "请前往「设置 → 电池/省电 → 应用耗电管理」，将本应用设为\"无限制\"。")

        bindGuide(findViewById<View>(R.id.guide_3), "3", "需关闭省电模式",
            "系统省电模式会全局降低后台应用的网络优先级，可能导致VPN心跳包无法正常发送。\n\n" +
                "建议在使用VPN期间关闭省电模式，或将本应用加入省电白名单。")

        bindGuide(findViewById<View>(R.id.guide_4), "4", "需锁定最近任务",
            "在手机的「最近任务」界面，找到本应用，长按或下滑卡片进行锁定。\n\n" +
                "锁定后，清理后台时不会清除本应用，VPN服务可持续运行。")
    }

    /**
     * Each guide card is an included layout with the same child ids, so the index, title and
     * description views are looked up inside the given card rather than in the whole activity.
     */
    private fun bindGuide(
        guideView: View,
        number: String,
        title: String,
        description: String
    ) {
        guideView.findViewById<TextView>(R.id.tv_guide_index).text = number
        guideView.findViewById<TextView>(R.id.tv_guide_title).text = title
        guideView.findViewById<TextView>(R.id.tv_guide_desc).text = description
    }

    private fun bindClickListeners() {
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_battery).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_notification).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_faq).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Dispatch compares the clicked view by identity with each looked-up view, which works
        // because findViewById returns the same instance from the hierarchy on every call.
        if (v === findViewById<View>(R.id.ll_back)) {
            onBackPressed()
        } else if (v === findViewById<View>(R.id.btn_battery)) {
            if (requesting) return
            requesting = true
            // Below API 23 the system has no battery optimization to be exempted from, so no
            // screen opens and only the delayed reset below runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Tries the per-app exemption dialog first, then the general optimization list,
                // then the app details page; each fallback runs only when the previous
                // startActivity threw, such as when no activity handles that intent, and a failure
                // of the last one is ignored.
                try {
                    val batteryIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    batteryIntent.data = Uri.parse("package:" + packageName)
                    startActivity(batteryIntent)
                } catch (e: Exception) {
                    try {
                        startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    } catch (e2: Exception) {
                        try {
                            val detailIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            detailIntent.data = Uri.parse("package:" + packageName)
                            startActivity(detailIntent)
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }
            // The flag is released one second later on the button's handler, so a fast double tap
            // cannot open two screens; nothing is updated if the activity is already finishing.
            findViewById<TextView>(R.id.btn_battery).postDelayed({
                if (!isFinishing) {
                    requesting = false
                    updateStatus()
                }
            }, 1000)
        } else if (v === findViewById<View>(R.id.btn_notification)) {
            if (requesting) return
            requesting = true
            // With notifications already on, or below API 33 where POST_NOTIFICATIONS is not a
            // runtime permission, there is nothing to request, so the flag is released at once and
            // the system notification settings page opens instead.
            if (NotificationManagerCompat.from(this).areNotificationsEnabled() || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                requesting = false
                openNotificationSettings()
                return
            }
            // When a denial needs explaining, PermissionX calls the explain lambda, which shows a
            // dialog with the reason text and confirm and refuse buttons; the request callback
            // runs only after the whole flow ends, and that is where the flag is released.
            PermissionX.init(this)
                .permissions(Manifest.permission.POST_NOTIFICATIONS)
                .onExplainRequestReason { scope, deniedList ->
                    scope.showRequestReasonDialog(
                        deniedList,
                        "开启通知权限后，VPN运行状态可在通知栏显示，系统也更不容易回收VPN服务。",
                        "去开启",
                        "拒绝"
                    )
                }
                .request { allGranted, grantedList, deniedList ->
                    requesting = false
                    updateStatus()
                    // If the permission is still refused, the system notification settings page is
                    // the only remaining route for the user to enable it.
                    if (!allGranted) {
                        openNotificationSettings()
                    }
                }
        } else if (v === findViewById<View>(R.id.btn_faq)) {
            // The FAQ button is not guarded by the requesting flag; a configured faq_url opens in
            // any app that handles ACTION_VIEW, and a failed launch is swallowed.
            val config = AppPreferences.getConfig()
            val faqUrl = config?.faq_url
            if (!faqUrl.isNullOrEmpty()) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(faqUrl)))
                } catch (e: Exception) {
                }
            } else {
                // A null config or an empty faq_url both land here and open the fallback address
                // inside the app.
                ValidatorUtils.openWebPage(this, AppSettings.getFallbackFaq(), "常见问题")
            }
        }
    }

    private fun updateStatus() {
        // Below API 23 there is no battery optimization, so the state counts as satisfied and the
        // battery button is hidden.
        val batteryOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(packageName)
        } else {
            true
        }
        // A satisfied state gets the green tag and hides its action button; otherwise the orange
        // tag shows and the button becomes visible, so each button appears only while its setting
        // still needs work.
        if (batteryOk) {
            findViewById<TextView>(R.id.tv_battery_status).text = "已关闭"
            findViewById<TextView>(R.id.tv_battery_status)
                .setTextColor(-14634326)
            findViewById<TextView>(R.id.tv_battery_status)
                .setBackgroundResource(R.drawable.bg_tag_green)
            findViewById<TextView>(R.id.btn_battery).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_battery_status).text = "未关闭"
            findViewById<TextView>(R.id.tv_battery_status)
                .setTextColor(-1529800)
            findViewById<TextView>(R.id.tv_battery_status)
                .setBackgroundResource(R.drawable.bg_tag_orange)
            findViewById<TextView>(R.id.btn_battery).visibility = View.VISIBLE
        }

        // Follows the same pattern as the battery tag, driven by whether the app may post
        // notifications.
        val notifOk = NotificationManagerCompat.from(this).areNotificationsEnabled()
        if (notifOk) {
            findViewById<TextView>(R.id.tv_notification_status).text = "已开启"
            findViewById<TextView>(R.id.tv_notification_status)
                .setTextColor(-14634326)
            findViewById<TextView>(R.id.tv_notification_status)
                .setBackgroundResource(R.drawable.bg_tag_green)
            findViewById<TextView>(R.id.btn_notification).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_notification_status).text = "未开启"
            findViewById<TextView>(R.id.tv_notification_status)
                .setTextColor(-1529800)
            findViewById<TextView>(R.id.tv_notification_status)
                .setBackgroundResource(R.drawable.bg_tag_orange)
            findViewById<TextView>(R.id.btn_notification).visibility = View.VISIBLE
        }
    }

    /**
     * API 26 added the per-app notification settings screen, keyed by EXTRA_APP_PACKAGE; older
     * versions open the app details page addressed by a package: URI, and a failure to launch
     * either one is ignored.
     */
    private fun openNotificationSettings() {
        try {
            val intent = Intent()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            } else {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.parse("package:" + packageName)
            }
            startActivity(intent)
        } catch (ignored: Exception) {
        }
    }
}

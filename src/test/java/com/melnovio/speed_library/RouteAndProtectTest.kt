/*
 * Covers RouteModelActivity's three route rows and the app picker they lead to. It also covers
 * ConnectProtectActivity's battery, notification and FAQ actions, and NetModeLogActivity. Route
 * state is read through AppPreferences (the app route flag, the smart route flag and the agent app
 * set), and the selected row is read back from the drawable each icon was created from. The
 * protect tests fake the system with Robolectric shadows: the manufacturer, notification and
 * battery-optimization state, the permission request PermissionX starts, and which settings
 * screens resolve. No API server runs, so screens use defaults unless a test saves a config first.
 */
package com.melnovio.speed_library

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.melnovio.speed_library.model.ConfigModel
import com.melnovio.speed_library.module.appagent.AgentActivity
import com.melnovio.speed_library.module.setting.ConnectProtectActivity
import com.melnovio.speed_library.module.setting.NetModeLogActivity
import com.melnovio.speed_library.module.setting.RouteModelActivity
import com.melnovio.speed_library.module.web.WebActivity
import com.permissionx.guolindev.R as PermissionXR
import android.content.pm.PermissionGroupInfo
import android.content.pm.PackageManager
import utils.AppSettings
import helper.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RouteAndProtectTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The selected icon of the (app, smart, global) rows. */
    private fun icons(a: Activity) = listOf(R.id.iv_switch_app, R.id.iv_switch_smart, R.id.iv_switch_global)
        .map { shadowOf(a.findViewById<ImageView>(it).drawable).createdFromResId == R.mipmap.ic_line_select }

    @Test
    fun routeOpeningUsesStringThenConfigAndShowsStoredMode() {
        val a = open(RouteModelActivity::class.java)
        assertEquals("路由模式", a.text(R.id.headerbar_title))
        assertEquals(app.getString(R.string.route_model_desc), a.text(R.id.tv_route_model_desc))
        // With no route stored, the smart row is the one selected.
        assertEquals(listOf(false, true, false), icons(a))
        val hint = a.findViewById<TextView>(R.id.tv_route_model_app_desc).text as Spanned
        // single() fails unless the hint has exactly one colour span. That span must cover exactly
        // the trailing link text and use colorPrimary.
        val span = hint.getSpans(0, hint.length, ForegroundColorSpan::class.java).single()
        assertEquals("点击开启和选择APP>", hint.subSequence(hint.getSpanStart(span), hint.getSpanEnd(span)).toString())
        assertEquals(app.getColor(R.color.colorPrimary), span.foregroundColor)

        // A route_model_desc in the config replaces the string resource. App route 1 with smart
        // route 0 selects the app row. A second activity is opened to read these values.
        AppPreferences.saveConfig(ConfigModel().apply { route_model_desc = "来自配置" })
        AppPreferences.setAppRoute(1)
        AppPreferences.setSmartRoute(0)
        val b = open(RouteModelActivity::class.java)
        assertEquals("来自配置", b.text(R.id.tv_route_model_desc))
        assertEquals(listOf(true, false, false), icons(b))
    }

    @Test
    fun smartAndGlobalRowsStoreTheirModes() {
        val a = open(RouteModelActivity::class.java)
        a.click(R.id.rl_setting_global_route)
        // Choosing global leaves both stored flags at 0, and the icons then mark the global row.
        assertEquals(listOf(0, 0), listOf(AppPreferences.getAppRoute(), AppPreferences.getSmartRoute()))
        assertEquals(listOf(false, false, true), icons(a))
        a.click(R.id.rl_setting_smart_route)
        // Going back to smart stores smart route 1 and moves the mark to the middle row.
        assertEquals(1, AppPreferences.getSmartRoute())
        assertEquals(listOf(false, true, false), icons(a))
    }

    @Test
    fun appRouteRowStoresAndOpensAppPicker() {
        // Two launcher apps are registered so the picker has entries. nonLocalizedLabel gives each
        // one a label without string resources.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for (name in listOf("com.a.mail", "com.b.maps")) {
            shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = name; this.name = "$name.Main"; nonLocalizedLabel = name }
            })
        }
        val a = open(RouteModelActivity::class.java)
        // The app row stores app route 1 and also starts the picker. That intent is then handed to
        // a new AgentActivity.
        a.click(R.id.rl_setting_app_route)
        assertEquals(1, AppPreferences.getAppRoute())
        assertEquals(listOf(true, false, false), icons(a))
        val picker = open(AgentActivity::class.java, a.started())
        val list = picker.findViewById<ListView>(R.id.lv_apps)
        // The list items compare equal to package names. single() finds the one row for that
        // package whatever order the list uses.
        val maps = (0 until list.count).single { list.getItemAtPosition(it) == "com.b.maps" }
        list.performItemClick(null, maps, 0)
        assertEquals(setOf("com.b.maps"), AppPreferences.getAgentApps())
        // A newly opened picker must restore the saved set as the checked row at the same
        // position.
        assertTrue(open(AgentActivity::class.java).findViewById<ListView>(R.id.lv_apps).isItemChecked(maps))
    }

    /**
     * Pairs a status label's text with the drawable its background was created from, so one
     * assertion checks both the wording and the tag colour.
     */
    private fun status(a: Activity, id: Int) = a.findViewById<TextView>(id).let { it.text.toString() to shadowOf(it.background).createdFromResId }

    @Test
    fun protectOpeningShowsGuidesAndStatusesRereadOnResume() {
        // The manufacturer is set and notifications are switched off before the activity is
        // created. The manufacturer-specific section and the off states must then show on first
        // layout.
        ShadowBuild.setManufacturer("samsung")
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // A controller is kept instead of using open(), so the same instance can be paused and
        // resumed later.
        val controller = org.robolectric.Robolectric.buildActivity(ConnectProtectActivity::class.java).setup()
        val a = controller.get()
        assertEquals("常驻后台设置", a.text(R.id.headerbar_title))
        assertEquals("需锁定最近任务", a.findViewById<View>(R.id.guide_4).findViewById<TextView>(R.id.tv_guide_title).text)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_samsung).visibility)
        // With battery optimization still applied and notifications off, both statuses use the
        // orange tag and the battery button stays visible.
        assertEquals("未关闭" to R.drawable.bg_tag_orange, status(a, R.id.tv_battery_status))
        assertEquals("未开启" to R.drawable.bg_tag_orange, status(a, R.id.tv_notification_status))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_battery).visibility)

        // The system state changes behind the open activity.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        // The pause/resume cycle must make the same instance re-read that state: green tags, and
        // both buttons gone.
        controller.pause().resume()
        assertEquals("已关闭" to R.drawable.bg_tag_green, status(a, R.id.tv_battery_status))
        assertEquals("已开启" to R.drawable.bg_tag_green, status(a, R.id.tv_notification_status))
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_battery).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_notification).visibility)
    }

    @Test
    fun batteryButtonAsksForThisPackageAndIgnoresRepeatsForASecond() {
        val a = open(ConnectProtectActivity::class.java)
        a.click(R.id.btn_battery)
        val request = a.started()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The request names this app through a package: URI.
        assertEquals("package:com.melnovio.speed_library", request.dataString)
        // A second click within the same second starts nothing.
        a.click(R.id.btn_battery)
        assertNull(a.started())
        // Moving the main looper's clock forward by exactly one second is enough for the next
        // click to be accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        a.click(R.id.btn_battery)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, a.started()!!.action)
    }

    @Test
    fun batteryButtonFallsBackToTheList() {
        // With checkActivities on, startActivity throws for intents that no activity resolves.
        // Only the general battery-optimization list is registered, so the per-package request
        // cannot start and the button is expected to open the list instead.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "S" } })
        val a = open(ConnectProtectActivity::class.java)
        a.click(R.id.btn_battery)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, a.started()!!.action)
    }

    /**
     * Drains the started-activity queue. nextStartedActivity gives each recorded intent once and
     * then null, which ends the sequence, and any() stops at the first notification-settings
     * intent for this package. Calling it consumes the intents it read.
     */
    private fun notificationSettingsOpened(a: Activity) = generateSequence { a.started() }
        .any { it.action == Settings.ACTION_APP_NOTIFICATION_SETTINGS && it.getStringExtra(Settings.EXTRA_APP_PACKAGE) == a.packageName }

    @Test
    fun notificationButtonWithNotificationsOnOpensSettings() {
        val a = open(ConnectProtectActivity::class.java)
        // Robolectric's NotificationManager reports notifications enabled unless a test turns them
        // off. In that state the button goes straight to this app's notification settings.
        a.click(R.id.btn_notification)
        assertTrue(notificationSettingsOpened(a))
    }

    /** Answers PermissionX's POST_NOTIFICATIONS request as the system does. */
    private fun answer(a: Activity, grant: Boolean) {
        // PermissionX asks for the permission through the platform's request-permissions activity.
        // This takes that recorded request and replies with the names and results extras the
        // system returns.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.intent.action)
        // The shadow grants the permission before the reply, so permission checks made after the
        // result agree with it.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
        // Idling runs the callbacks the result posts to the main looper before the caller asserts.
        idle()
    }

    @Test
    fun notificationPermissionGrantedRefreshesStatus() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        val a = open(ConnectProtectActivity::class.java)
        a.click(R.id.btn_notification)
        // Notifications are enabled before the reply, so the status refreshed after the grant
        // reads as on.
        notifications.setNotificationsEnabled(true)
        answer(a, grant = true)
        assertEquals("已开启", a.text(R.id.tv_notification_status))
        // A grant must refresh the status without also opening the notification settings.
        assertFalse(notificationSettingsOpened(a))
    }

    @Test
    fun notificationPermissionDeniedWithReasonOpensSettings() {
        // Registers the notifications permission group with PermissionX's label and icon, for the
        // reason dialog that follows the denial.
        shadowOf(app.packageManager).addPermissionGroupInfo(PermissionGroupInfo().apply {
            name = "android.permission-group.NOTIFICATIONS"; packageName = "android"
            labelRes = PermissionXR.string.permissionx_post_notification; icon = PermissionXR.drawable.permissionx_ic_notification
        })
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // With a rationale allowed, the denial is expected to show PermissionX's reason dialog
        // rather than ending quietly.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val a = open(ConnectProtectActivity::class.java)
        a.click(R.id.btn_notification)
        answer(a, grant = false)
        val reason = ShadowDialog.getLatestDialog()
        assertTrue(reason.isShowing)
        // Pressing the dialog's negative button is expected to lead to the app's notification
        // settings, while the status stays off.
        reason.findViewById<TextView>(PermissionXR.id.negativeBtn).performClick()
        idle()
        assertTrue(notificationSettingsOpened(a))
        assertEquals("未开启", a.text(R.id.tv_notification_status))
    }

    @Test
    fun faqOpensConfiguredUrlInBrowserElseFallbackInApp() {
        val a = open(ConnectProtectActivity::class.java)
        // With no faq_url configured, FAQ opens the in-app WebActivity with AppSettings' fallback
        // page.
        a.click(R.id.btn_faq)
        val web = a.started()!!
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        val page = open(WebActivity::class.java, web)
        assertEquals("常见问题", page.text(R.id.headerbar_title))
        assertEquals(AppSettings.getFallbackFaq(), shadowOf(page.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl)

        // The same activity is clicked again without reopening it, so the configured URL is read
        // at click time and goes to an external ACTION_VIEW.
        AppPreferences.saveConfig(ConfigModel().apply { faq_url = "https://help.example.com/faq" })
        a.click(R.id.btn_faq)
        val browser = a.started()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://help.example.com/faq", browser.dataString)
    }

    @Test
    fun netModeLogClosesAtOnce() {
        // The activity finishes during setup, so it is already finishing when open() returns.
        assertTrue(open(NetModeLogActivity::class.java).isFinishing)
    }
}

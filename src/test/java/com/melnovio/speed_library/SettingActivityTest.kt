/*
 * Exercises SettingActivity without an API server, driving it through the user, config and latest
 * version stored in AppPreferences and through faked system services. It checks what opening shows
 * (version, device count, the screen-off row and the update dot) and that the music switch
 * persists. It also checks the battery, autostart, VPN-lock guide and about actions, and back.
 * Actions that leave the app are checked through the next intent the shadow activity recorded, and
 * dialogs through Robolectric's latest-dialog hooks.
 */
package com.melnovio.speed_library

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Switch
import com.melnovio.speed_library.model.ConfigModel
import com.melnovio.speed_library.model.UserModel
import com.melnovio.speed_library.module.setting.AboutActivity
import com.melnovio.speed_library.module.setting.SettingActivity
import dialog.CommonDialog
import helper.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read false.
     */
    private fun visible(a: SettingActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun openingWithoutUserOrConfig() {
        // The stored latest version is 100, the same code the version label shows, so the red
        // update dot stays hidden. The next test raises it to 101 to show the dot.
        AppPreferences.setLatestVersionCode(100)
        val a = open(SettingActivity::class.java)
        assertEquals("设置", a.text(R.id.headerbar_title))
        assertEquals("V1.0.0(100)", a.text(R.id.tv_version_name))
        // With no user and no config, the count reads 1/1.
        assertEquals("1/1", a.text(R.id.tv_device_num))
        assertTrue(visible(a, R.id.rl_close_screen) && visible(a, R.id.rl_close_screen_line))
        assertFalse(visible(a, R.id.dot_setting_red_version))
    }

    @Test
    fun openingWithUserConfigAndNewerVersion() {
        // A user on 2 devices with a config limit of 3 gives 2/3. is_show_use_music_backguard 0
        // hides the screen-off row and its divider line.
        AppPreferences.saveUser(UserModel().apply { email = "a@b.cn"; use_device_num = 2 })
        AppPreferences.saveConfig(ConfigModel().apply { login_device_limit = 3; is_show_use_music_backguard = 0 })
        AppPreferences.setLatestVersionCode(101)
        val a = open(SettingActivity::class.java)
        assertEquals("2/3", a.text(R.id.tv_device_num))
        assertFalse(visible(a, R.id.rl_close_screen) || visible(a, R.id.rl_close_screen_line))
        assertTrue(visible(a, R.id.dot_setting_red_version))
    }

    @Test
    fun musicSwitchIsStoredAndRestored() {
        // The click turns the switch on and stores 1. A newly opened activity must then show it
        // checked.
        open(SettingActivity::class.java).findViewById<Switch>(R.id.switch_use_music).performClick()
        assertEquals(1, AppPreferences.getUseMusic())
        assertTrue(open(SettingActivity::class.java).findViewById<Switch>(R.id.switch_use_music).isChecked)
    }

    @Test
    fun keepRunningAsksForThisPackageThenOpensTheList() {
        val a = open(SettingActivity::class.java)
        // While battery optimization still applies, the row asks to exempt this package.
        a.click(R.id.rl_run)
        val request = a.started()!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:com.melnovio.speed_library", request.dataString)
        // Once the shadow PowerManager reports the package exempt, the same row opens the general
        // list instead.
        shadowOf(a.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(a.packageName, true)
        a.click(R.id.rl_run)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, a.started()!!.action)
    }

    @Test
    fun autostartShowsTheBrandsScreenAndOpensIt() {
        // The brand is set before opening. The screen the activity looks for is registered with a
        // MAIN/DEFAULT filter so it resolves.
        ShadowBuild.setBrand("xiaomi")
        val screen = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(screen)
            addIntentFilterForActivity(screen, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val a = open(SettingActivity::class.java)
        a.click(R.id.rl_start_white)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("自启动", shadowOf(dialog).title)
        // The message must name the app in corner brackets.
        assertTrue(shadowOf(dialog).message.contains("「Speed」"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs any work the positive button queued before the started intent is read.
        idle()
        assertEquals(screen, a.started()!!.component)
    }

    @Test
    fun autostartWithoutMatchingBrandToasts() {
        // With a brand that has no known screen, the row toasts the setting_white_no string.
        ShadowBuild.setBrand("nokia")
        open(SettingActivity::class.java).click(R.id.rl_start_white)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_white_no), toast())
    }

    @Test
    fun aboutOpensAboutScreen() {
        val a = open(SettingActivity::class.java)
        a.click(R.id.rl_about)
        // The recorded intent is replayed into a real AboutActivity to check the name and version
        // it shows.
        val about = open(AboutActivity::class.java, a.started())
        assertEquals("Speed", about.text(R.id.tv_app_name))
        assertEquals("V1.0.0", about.text(R.id.tv_version_name))
    }

    @Test
    fun vpnLockGuideOpensVpnSettings() {
        val a = open(SettingActivity::class.java)
        a.click(R.id.ll_switch_npv)
        val dialog = ShadowDialog.getLatestDialog() as CommonDialog
        // The guide is a CommonDialog with its cancel button hidden, so confirming is the only
        // button that closes it.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_cancel).visibility)
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        assertFalse(dialog.isShowing)
        // android.net.vpn.SETTINGS is the action of the platform's VPN settings screen.
        assertEquals("android.net.vpn.SETTINGS", a.started()!!.action)
    }

    @Test
    fun vpnLockGuideToastsWhenNoScreenHandlesIt() {
        // With checkActivities on, the VPN settings intent resolves nowhere and startActivity
        // throws. The activity is expected to turn that into a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val a = open(SettingActivity::class.java)
        a.click(R.id.ll_switch_npv)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals("无法直接跳转到VPN设置页，请手动去设置中打开", toast())
    }

    @Test
    fun backFinishes() {
        val a = open(SettingActivity::class.java)
        a.click(R.id.ll_back)
        assertTrue(a.isFinishing)
    }
}

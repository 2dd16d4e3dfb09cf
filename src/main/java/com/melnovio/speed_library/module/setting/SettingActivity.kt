/*
 * Main settings screen that shows the version, the device count, a background-music switch and a
 * red dot for newer versions. Taps lead to battery-optimisation settings, to brand-specific
 * whitelist screens described in an asset JSON, to an update check, to the about page and to a VPN
 * lock guide. onCreate calls initViews and then bindListeners. Activity launches go through
 * startSafely, which turns a failed start into a toast.
 */
package com.melnovio.speed_library.module.setting

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import base.BaseActivity
import com.google.gson.Gson
import com.melnovio.speed_library.R
import com.melnovio.speed_library.model.WhiteListInfo
import dialog.CommonDialog
import helper.AppPreferences
import utils.ToastUtils
import utils.ValidatorUtils
import tools.AppUtils
import update.UpdateManager
import java.util.Locale

class SettingActivity : BaseActivity(), View.OnClickListener {

    /**
     * On API 23 and above, an app that is already exempt gets the general battery optimisation
     * list. Otherwise the system is asked to exempt this package through a package: URI. Below API
     * 23 nothing happens.
     */
    private fun requestBatteryOptimizationExemption() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    startSafely(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                } else {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:$packageName")
                    }
                    startSafely(intent)
                }
            }
        } catch (e: Exception) {
            // 确保异常被正确捕获
        }
    }

    private fun showVpnGuideDialog() {

        CommonDialog(this).apply {
            setCanceledOnTouchOutside(true)
            setSingleButton()
            setTitleText("引导设置")
            setMessageText(
                "\n    1. 打开手机的“设置”APP\n    2. 搜索“VPN”，点击“VPN”入口\n    3. 找到我们的VPN应用程序名称旁边的小齿轮\u2699\ufe0e；或者有的手机没有\u2699\ufe0e齿轮图标就长按点击然后编辑\n    4. 先打开“始终开启VPN” 开关，紧接着打开“阻止非VPN连接”开关。需将这两个开关都打开\n    \n    注意：网络锁设置开关开启后会出现即使APP内部连接断开，也会使网络处于VPN通道中，这会造成手机无网络现象。请不要忘记关闭。\n"
            )
            setConfirmText("已明白，点击去设置")
            // The confirm button dismisses the dialog before leaving for the system VPN settings.
            setOnConfirmClickListener { _ ->
                dismiss()
                try {
                    // Opens the "android.net.vpn.SETTINGS" action in a new task. If no activity
                    // handles it, the catch shows a toast asking the user to go there by hand.
                    startActivity(Intent("android.net.vpn.SETTINGS").apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                } catch (e: Exception) {
                    ToastUtils.show("无法直接跳转到VPN设置页，请手动去设置中打开")
                }
            }

            setOnCancelListener { cancel() }
            show()
        }
    }

    private fun refreshDeviceInfo() {
        val user = AppPreferences.getUser()
        // A null user makes both safe calls yield null, so a logged-out state also shows "1/1", as
        // does a user with neither phone nor email.
        if (user?.phone.isNullOrEmpty() && user?.email.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_device_num).text = "1/1"
            return
        }

        // Shows used devices over the configured limit, e.g. "2/3". The !! requires use_device_num
        // to be present for any user with a phone or email.
        findViewById<TextView>(R.id.tv_device_num).text =
            "${AppPreferences.getUser()?.use_device_num!!}/${AppPreferences.getConfig()?.login_device_limit}"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        initViews()
        bindListeners()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.headerbar_title).text = "设置"
        // Renders as V, the version name, then the version code in parentheses, e.g. "V1.2.0(12)".
        findViewById<TextView>(R.id.tv_version_name).text =
            "V${AppUtils.getVersionName(AppPreferences.getContext())}(${AppUtils.getVersionCode(AppPreferences.getContext())})"

        // bindListeners later replaces this lambda with the activity itself, since a view keeps
        // one click listener. onClick then finishes in the same way.
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener { finish() }

        findViewById<Switch>(R.id.switch_use_music).apply {
            // The checked state is set before the listener is attached, so restoring it does not
            // write back to preferences.
            isChecked = AppPreferences.getUseMusic() == 1
            setOnCheckedChangeListener(MusicSwitchListener())
        }

        // The close-screen row and its divider are hidden only when a config exists and its flag
        // equals 0. No config, or any other value, shows them.
        if (AppPreferences.getConfig() != null) {
            if (AppPreferences.getConfig()?.is_show_use_music_backguard == 0) {
                findViewById<View>(R.id.rl_close_screen_line).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.rl_close_screen).visibility = View.GONE
            } else {
                findViewById<View>(R.id.rl_close_screen_line).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rl_close_screen).visibility = View.VISIBLE
            }
        } else {
            findViewById<View>(R.id.rl_close_screen_line).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rl_close_screen).visibility = View.VISIBLE
        }
        refreshDeviceInfo()
        refreshVersionDot()
    }

    private fun bindListeners() {
        findViewById<RelativeLayout>(R.id.rl_update).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_about).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_run).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.ll_switch_npv).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_start_white).setOnClickListener(this)
    }

    /**
     * A nested, not inner, class that stores the switch as 1 for on and 0 for off.
     */
    class MusicSwitchListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            AppPreferences.setUseMusic(if (isChecked) 1 else 0)
        }
    }

    override fun onClick(view: View?) {
        // A null view matches none of the branches and is ignored.
        when (view) {
            findViewById<LinearLayout>(R.id.ll_back) -> finish()

            findViewById<RelativeLayout>(R.id.rl_run) -> {
                requestBatteryOptimizationExemption()
            }

            findViewById<RelativeLayout>(R.id.rl_start_white) -> {
                checkWhiteListApps()
            }

            findViewById<RelativeLayout>(R.id.rl_update) -> {
                UpdateManager.checkUpdate(this, true)
            }

            findViewById<RelativeLayout>(R.id.rl_about) -> {
                startActivity(Intent(this, AboutActivity::class.java))
            }

            findViewById<RelativeLayout>(R.id.ll_switch_npv) -> {
                showVpnGuideDialog()
            }
        }
    }

    private fun checkWhiteListApps() {
        val jsonContent = AppUtils.readAsset(this, "whitelist.json")
        val label = ValidatorUtils.getAppLabel()
        // The {package} and {label} placeholders are filled in before parsing, so intents in the
        // asset can name this app.
        val modifiedJsonString = jsonContent.replace("{package}", packageName)
            .replace("{label}", label)
        val whiteListInfo = Gson().fromJson(modifiedJsonString, WhiteListInfo::class.java)
        Log.d("TAG", "size: ${whiteListInfo.items?.size}")
        val brand = Build.BRAND
        Log.d("TAG", "brand: $brand")

        var isStartActivity = false
        whiteListInfo.items?.forEach { item ->
            if (brand.lowercase(Locale.getDefault()) == item.device?.brand?.lowercase(Locale.getDefault())) {
                item.intents?.forEach { intentItem ->
                    val intent = ValidatorUtils.buildIntent(intentItem)
                    // Every matching, resolvable intent opens its own non-cancelable dialog, so
                    // several matches stack several dialogs. Confirming launches through
                    // startSafely.
                    if (ValidatorUtils.isIntentAvailable(this, intent)) {
                        isStartActivity = true
                        val builder = AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(intentItem.title)
                            .setMessage(intentItem.message + " \n\n")
                            .setPositiveButton("确定") { _, _ ->
                                startSafely(intent)
                            }

                        builder.show()
                    }
                }
            }
        }
        // The toast appears when no item matches this brand or none of its intents resolves.
        if (!isStartActivity) {
            ToastUtils.show(
                getString(R.string.setting_white_no)
            )
        }
    }

    /**
     * Any exception from startActivity, such as a missing target activity, is printed and reported
     * with the same setting_white_no toast. The battery and whitelist paths share this handling.
     */
    private fun startSafely(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.show(
                getString(R.string.setting_white_no)
            )
        }
    }

    private fun refreshVersionDot() {
        val lastVersion = AppPreferences.getLatestVersionCode()
        val nowVersion = AppUtils.getVersionCode(AppPreferences.getContext())
        // The dot shows only when the stored latest code is higher than the installed one, e.g. 15
        // against 12. Equal or lower codes hide it.
        findViewById<View>(R.id.dot_setting_red_version).visibility =
            if (lastVersion > nowVersion) View.VISIBLE else View.GONE
    }
}

/*
 * Settings screen that picks one of three routing modes (per-app, smart or global) and stores them
 * as integer flags in AppPreferences. Each tap writes the flags first and then redraws the three
 * selection icons from the stored values, so the icons always mirror preferences rather than the
 * tap itself. Choosing per-app routing also opens AgentActivity to pick the apps. onCreate sets
 * the layout, fills the texts, draws the icons and then binds the click handlers.
 */
package com.melnovio.speed_library.module.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseActivity
import com.melnovio.speed_library.R
import com.melnovio.speed_library.module.appagent.AgentActivity
import helper.AppPreferences
import utils.ToastUtils

class RouteModelActivity : BaseActivity(), View.OnClickListener {
    private fun bindClickListeners() {
        this.findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        this.findViewById<LinearLayout>(R.id.rl_setting_app_route).setOnClickListener(this)
        this.findViewById<LinearLayout>(R.id.rl_setting_smart_route).setOnClickListener(this)
        this.findViewById<LinearLayout>(R.id.rl_setting_global_route).setOnClickListener(this)
    }

    private fun updateSwitchImages() {
        // The app-route flag wins over the smart flag. For example, appRoute=1 with smartRoute=0
        // still selects only the app row. When appRoute is not 1, smartRoute 0 selects global
        // (third icon) and any other value selects smart (second icon).
        val icons = if (AppPreferences.getAppRoute() == 1) {
            Triple(R.mipmap.ic_line_select, R.mipmap.ic_line_unselect, R.mipmap.ic_line_unselect)
        } else {
            if (AppPreferences.getSmartRoute() == 0) {
                Triple(R.mipmap.ic_line_unselect, R.mipmap.ic_line_unselect, R.mipmap.ic_line_select)
            } else {
                Triple(R.mipmap.ic_line_unselect, R.mipmap.ic_line_select, R.mipmap.ic_line_unselect)
            }
        }

        val appImageView = this.findViewById<ImageView>(R.id.iv_switch_app)
        appImageView.setImageResource(icons.first)

        val smartImageView = this.findViewById<ImageView>(R.id.iv_switch_smart)
        smartImageView.setImageResource(icons.second)

        val globalImageView = this.findViewById<ImageView>(R.id.iv_switch_global)
        globalImageView.setImageResource(icons.third)
    }

    private fun initViews() {
        this.findViewById<TextView>(R.id.headerbar_title).text = "路由模式"

        val textViewDescription = this.findViewById<TextView>(R.id.tv_route_model_desc)

        // Uses the configured description, falling back to the string resource when there is no
        // config or its field is null.
        var description = AppPreferences.getConfig()?.route_model_desc ?: getString(R.string.route_model_desc)
        textViewDescription.text = description
        // Passes the full sentence, its trailing part "点击开启和选择APP>" and the colour resource to be
        // applied to that part.
        ToastUtils.setHighlightText(
            this.findViewById<TextView>(R.id.tv_route_model_app_desc),
            "开关开启后只有选中的APP会使用代理，请谨慎开启和勾选，点击开启和选择APP>",
            "点击开启和选择APP>",
            R.color.colorPrimary
        )
    }

    // 设置路由模式
    private fun setRouteModes(appRoute: Int, routeEnabled: Int, smartRoute: Int) {
        // All three flags are written before the redraw, because updateSwitchImages reads them
        // back from AppPreferences.
        AppPreferences.setAppRoute(appRoute)
        AppPreferences.setRouteEnabled(routeEnabled)
        // updateSwitchImages reads this back through getSmartRoute: 1 marks smart, 0 marks global.
        AppPreferences.setSmartRoute(smartRoute)
        updateSwitchImages()
    }

    override fun onClick(view: View?) {
        if (view == null) return

        // Each branch compares the tapped view with a fresh findViewById result. Views use
        // identity equality, so a tap on any other view does nothing.
        when (view) {
            findViewById<LinearLayout>(R.id.ll_back) -> finish()
            findViewById<LinearLayout>(R.id.rl_setting_smart_route) -> {
                // Smart mode clears app routing and enables routing. smartRoute=1 makes the second
                // icon the selected one.
                setRouteModes(0, 1, 1)
            }

            findViewById<LinearLayout>(R.id.rl_setting_global_route) -> {
                // Same as smart mode except smartRoute=0, which selects the global row.
                setRouteModes(0, 1, 0)
            }

            findViewById<LinearLayout>(R.id.rl_setting_app_route) -> {
                // Only the app-route flag changes here. Because appRoute=1 takes precedence in
                // updateSwitchImages, the stored smart flag does not affect the icons.
                AppPreferences.setAppRoute(1)

                updateSwitchImages()
                startActivity(Intent(this, AgentActivity::class.java))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews and updateSwitchImages, since both look views up
        // by id.
        this.setContentView(R.layout.activity_route_model)
        this.initViews()
        this.updateSwitchImages()
        this.bindClickListeners()
    }
}

/*
 * Shows the signed-in user's ID, phone and email, each of which can be copied to the clipboard
 * with a long press. bindUserInfo runs in onCreate and again in onResume, so the fields show the
 * stored user again after the user returns from other screens. When the user is not logged in,
 * only the header and the back button are set. The phone and email rows and their divider lines
 * are hidden when the value is null or empty.
 */
package com.melnovio.speed_library.module.setting

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.melnovio.speed_library.R
import base.BaseActivity
import helper.LoginHelper
import utils.ToastUtils
import helper.AppPreferences

class InfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        bindUserInfo()
    }

    override fun onResume() {
        super.onResume()
        bindUserInfo()
    }

    private fun bindUserInfo() {
        findViewById<TextView>(R.id.headerbar_title).text = "个人中心"
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener { finish() }

        if (LoginHelper.isLoggedIn()) {
            val user = AppPreferences.getUser()

            // toString gives the text that is both displayed and copied on long press.
            val uid = user?.uid.toString()
            findViewById<TextView>(R.id.tv_user_id).text = uid
            findViewById<TextView>(R.id.tv_user_id).setOnLongClickListener {
                copyToClipboard("ID", uid)
                true
            }

            val phone: String? = user?.phone
            findViewById<RelativeLayout>(R.id.rl_item_user_phone).visibility =
                if (phone.isNullOrEmpty()) View.GONE else View.VISIBLE
            findViewById<View>(R.id.line_item_user_phone).visibility =
                if (phone.isNullOrEmpty()) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.tv_user_phone).text = phone
            // The long-press listener is attached only for a non-empty phone, so an empty value is
            // never offered for copying; email follows the same rule below.
            if (!phone.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_user_phone).setOnLongClickListener {
                    copyToClipboard("手机号", phone)
                    true
                }
            }

            val email: String? = user?.email
            findViewById<RelativeLayout>(R.id.rl_item_user_email).visibility =
                if (email.isNullOrEmpty()) View.GONE else View.VISIBLE
            findViewById<View>(R.id.line_item_user_email).visibility =
                if (email.isNullOrEmpty()) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.tv_user_email).text = email
            if (!email.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_user_email).setOnLongClickListener {
                    copyToClipboard("邮箱", email)
                    true
                }
            }
        }
    }

    /**
     * The label is both the clip's description and part of the toast, so for example the label 邮箱
     * produces the toast 已复制邮箱.
     */
    private fun copyToClipboard(label: String, text: String?) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        ToastUtils.show("已复制$label")
    }
}

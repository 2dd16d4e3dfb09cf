package com.melnovio.speed_library

import android.content.ClipboardManager
import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.melnovio.speed_library.event.LogoutEvent
import com.melnovio.speed_library.event.UserInfoEvent
import com.melnovio.speed_library.model.UserModel
import com.melnovio.speed_library.module.login.UpdatePwdActivity
import com.melnovio.speed_library.module.login.UpdateUsernameActivity
import com.melnovio.speed_library.module.setting.InfoActivity
import helper.AppPreferences
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest : WithApiServer() {
    private val clock = TestScheduler()
    private val events = mutableListOf<Any>()

    @Subscribe fun onLogout(event: LogoutEvent) { events += event }

    @Subscribe fun onUserInfo(event: UserInfoEvent) { events += event }

    @Before fun setUp() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        EventBus.getDefault().register(this)
    }

    @After fun tearDown() {
        RxJavaPlugins.reset()
        EventBus.getDefault().unregister(this)
    }

    private fun tick(seconds: Long) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
        idle()
    }

    private fun sendCode(a: android.app.Activity, account: String): String {
        server.codes.remove(account)
        a.type(R.id.et_phone, account)
        a.click(R.id.tv_send_captcha)
        waitUntil("captcha for $account") { server.codes.containsKey(account) }
        return server.codes[account]!!
    }

    private fun login() = AppPreferences.saveUser(UserModel().apply {
        uid = 10001; phone = "13800000001"; email = "user@example.com"; token = "token-10001"
    })

    @Test
    fun pwdSendCodeCountsDownAndCanSendAgain() {
        val a = open(UpdatePwdActivity::class.java)
        a.type(R.id.et_phone, "abc")
        a.click(R.id.tv_send_captcha)
        assertEquals("手机号或者邮箱不合法", toast())
        sendCode(a, "13800000001")
        tick(0)
        assertEquals("60S后获取", a.text(R.id.tv_send_captcha))
        tick(60)
        assertEquals("0S后获取", a.text(R.id.tv_send_captcha))
        assertFalse(a.findViewById<View>(R.id.tv_send_captcha).isEnabled)
        tick(1)
        assertEquals("重新发送", a.text(R.id.tv_send_captcha))
        assertTrue(a.findViewById<View>(R.id.tv_send_captcha).isEnabled)
        sendCode(a, "13800000001")
        tick(1)
        assertEquals("59S后获取", a.text(R.id.tv_send_captcha))
    }

    @Test
    fun pwdSubmitChecksAccountPasswordAndCodeInOrder() {
        val a = open(UpdatePwdActivity::class.java)
        for ((account, pwd, expected) in listOf(
            Triple("abc", "123456", "手机号或者邮箱不合法"),
            Triple("a@b.cn", "12345", "密码至少为6个字符"),
            Triple("a@b.cn", "123456", "请输入验证码"))) {
            a.type(R.id.et_phone, account)
            a.type(R.id.et_pwd, pwd)
            a.click(R.id.btn_forget)
            assertEquals(expected, toast())
        }
    }

    @Test
    fun pwdSubmitWithWrongCodeShowsServerMessageAndStays() {
        login()
        val a = open(UpdatePwdActivity::class.java)
        sendCode(a, "13800000001")
        a.type(R.id.et_pwd, "654321")
        a.type(R.id.et_captcha, "wrong")
        a.click(R.id.btn_forget)
        assertEquals("验证码错误", toast())
        assertFalse(a.isFinishing)
        assertEquals("token-10001", AppPreferences.getUser()!!.token)
    }

    @Test
    fun pwdSubmitResetsPasswordAndLogsOut() {
        login()
        val a = open(UpdatePwdActivity::class.java)
        a.type(R.id.et_captcha, sendCode(a, "13800000001"))
        a.type(R.id.et_pwd, "654321")
        a.click(R.id.btn_forget)
        assertEquals("修改密码成功，请重新登录", toast())
        assertNull(AppPreferences.getUser())
        assertTrue(events.single() is LogoutEvent)
        assertTrue(a.isFinishing)
    }

    @Test
    fun pwdEyeTogglesMaskingAndIcon() {
        val a = open(UpdatePwdActivity::class.java)
        val pwd = a.findViewById<EditText>(R.id.et_pwd)
        pwd.setText("secret1")
        a.click(R.id.ll_pwd_hide)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.inputType)
        assertEquals(7, pwd.selectionEnd)
        val icon = { shadowOf(a.findViewById<ImageView>(R.id.iv_pwd_hide).drawable).createdFromResId }
        assertEquals(R.mipmap.ic_login_pwd_open_white, icon())
        a.click(R.id.ll_pwd_hide)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.inputType)
        assertEquals(R.mipmap.ic_login_pwd_close_white, icon())
    }

    @Test
    fun usernameSendCodeNeedsAccountThenCountsDown() {
        val a = open(UpdateUsernameActivity::class.java)
        a.click(R.id.tv_send_captcha)
        assertEquals("请输入手机号或邮箱", toast())
        sendCode(a, "13900000009")
        assertEquals("验证码已发送", toast())
        tick(0)
        assertEquals("60S后获取", a.text(R.id.tv_send_captcha))
    }

    @Test
    fun usernameSubmitRebindsKeepsTokenAndIgnoresSecondTap() {
        login()
        val a = open(UpdateUsernameActivity::class.java)
        a.click(R.id.btn_submit)
        assertEquals("请输入手机号或邮箱", toast())
        a.type(R.id.et_captcha, sendCode(a, "new@example.com"))
        a.findViewById<View>(R.id.btn_submit).performClick()
        a.findViewById<View>(R.id.btn_submit).performClick()
        idle()
        assertEquals("换绑成功", toast())
        val user = AppPreferences.getUser()!!
        assertEquals("new@example.com", user.email)
        assertEquals("token-10001", user.token)
        assertTrue(events.single() is UserInfoEvent)
        assertTrue(a.isFinishing)
    }

    @Test
    fun infoShowsStoredUserAndHidesEmptyRows() {
        AppPreferences.saveUser(UserModel().apply { uid = 7; phone = "13800000001"; token = "t" })
        val a = open(InfoActivity::class.java)
        assertEquals("个人中心", a.text(R.id.headerbar_title))
        assertEquals("7", a.text(R.id.tv_user_id))
        assertEquals("13800000001", a.text(R.id.tv_user_phone))
        assertEquals(View.GONE, a.findViewById<View>(R.id.rl_item_user_email).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.line_item_user_email).visibility)
    }

    @Test
    fun infoLoggedOutKeepsLayoutDefaults() {
        AppPreferences.saveUser(UserModel().apply { uid = 7; phone = "13800000001" })
        val a = open(InfoActivity::class.java)
        assertEquals("未登录", a.text(R.id.tv_user_id))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rl_item_user_email).visibility)
    }

    @Test
    fun infoLongPressCopies() {
        login()
        val a = open(InfoActivity::class.java)
        val clipboard = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        for ((id, value, label) in listOf(Triple(R.id.tv_user_id, "10001", "ID"),
            Triple(R.id.tv_user_phone, "13800000001", "手机号"), Triple(R.id.tv_user_email, "user@example.com", "邮箱"))) {
            a.findViewById<View>(id).performLongClick()
            assertEquals(value, clipboard.primaryClip!!.getItemAt(0).text.toString())
            assertEquals("已复制$label", toast())
        }
    }
}

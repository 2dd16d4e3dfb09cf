/*
 * Checks how three screens handle API calls that cannot connect. Each one shows the shared
 * network-error toast and keeps its form usable. Because RxJava's io scheduler is replaced by
 * trampoline, each request and its failure finish inside the click. That lets every assertion
 * follow the click directly.
 */
package com.melnovio.speed_library

import com.melnovio.speed_library.module.login.UpdatePwdActivity
import com.melnovio.speed_library.module.login.UpdateUsernameActivity
import com.melnovio.speed_library.module.setting.SettingActivity
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** No API server runs here: every call fails to connect. */
@RunWith(RobolectricTestRunner::class)
class NetworkDownTest {
    private val networkError = "网络错误，请稍后再试"

    @Before fun setUp() {
        // Trampoline runs io work on the calling thread. The reset in tearDown keeps this handler
        // from reaching test classes that run later in the same JVM.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun updateCheckToastsTheError() {
        open(SettingActivity::class.java).click(R.id.rl_update)
        assertEquals(networkError, toast())
    }

    @Test
    fun passwordResetToastsTheErrorAndStays() {
        val a = open(UpdatePwdActivity::class.java)
        a.type(R.id.et_phone, "13800000001")
        a.type(R.id.et_pwd, "654321")
        a.type(R.id.et_captcha, "123456")
        a.click(R.id.btn_forget)
        assertEquals(networkError, toast())
        // After the failure the screen must stay open so the user can retry.
        assertTrue(!a.isFinishing)
    }

    @Test
    fun rebindErrorLetsTheUserSubmitAgain() {
        val a = open(UpdateUsernameActivity::class.java)
        a.type(R.id.et_phone, "new@example.com")
        a.type(R.id.et_captcha, "123456")
        a.click(R.id.btn_submit)
        // Two clicks must give two toasts. That shows the first failure left the submit button
        // working instead of stuck busy.
        a.click(R.id.btn_submit)
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(networkError, toast())
    }
}

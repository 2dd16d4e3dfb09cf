/*
 * Runs a password reset: the user enters a phone number or email, a new password and a captcha,
 * requests the captcha with type 1, and then submits all three to user_forgetPassword. A
 * successful captcha request starts a one-second interval that keeps the send button disabled
 * while it counts down. resetCaptchaButton and onDestroy stop that interval by clearing
 * disposables. A successful reset clears the stored login, posts LogoutEvent and closes the
 * screen. Every view is reached through getView, which caches findViewById results by resource id.
 */
package com.melnovio.speed_library.module.login

import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import base.ApiObserver
import base.BaseActivity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import com.melnovio.speed_library.R
import com.melnovio.speed_library.event.LogoutEvent
import com.melnovio.speed_library.model.BaseModel
import com.melnovio.speed_library.model.CaptchaModel
import com.melnovio.speed_library.model.CommonModel
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import network.ApiClient
import utils.CountdownConfig
import utils.ResponseHandler
import utils.ToastUtils
import helper.AppPreferences
import utils.ValidatorUtils
import java.util.concurrent.TimeUnit
import androidx.core.content.ContextCompat

class UpdatePwdActivity : BaseActivity(), View.OnClickListener {

    /**
     * Caches views by resource id, so each id is looked up with findViewById only once; only
     * getView fills it.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Holds the countdown subscription. This class only clears it and never disposes it, so a new
     * countdown can still be added after a reset.
     */
    val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Called on each countdown tick to show the seconds left and keep the send button disabled.
     */
    fun updateCaptchaCountdown(second: Long) {
        getView<TextView>(R.id.tv_send_captcha).isEnabled = false
        getView<TextView>(R.id.tv_send_captcha).text = second.toString() + "S后获取"
        getView<TextView>(R.id.tv_send_captcha).setTextColor(resources.getColor(R.color.text_color_hint))
    }

    private fun startCountdown() {
        // Emits 0, 1, 2 and so on, the first value at once. If CountdownConfig.countdownSeconds()
        // returns 60, ticks 0 to 60 show 60 down to 0, and tick 61 resets the button, whose
        // clear() also stops this interval.
        Observable.interval(0L, 1L, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    // Registering the subscription lets resetCaptchaButton and onDestroy end the
                    // interval, which never completes by itself.
                    disposables.add(d)
                }

                override fun onNext(t: Long) {
                    if (t > CountdownConfig.countdownSeconds()) {
                        resetCaptchaButton()
                    } else {
                        updateCaptchaCountdown(CountdownConfig.countdownSeconds() - t)
                    }
                }

                override fun onError(e: Throwable) {}

                override fun onComplete() {}
            })
    }

    /**
     * Sends the trimmed account, password and captcha in that order. It is only called after
     * validateInputs passes.
     */
    private fun submitPasswordReset() {
        ApiClient.service().user_forgetPassword(
            getView<EditText>(R.id.et_phone).text.toString().trim(),
            getView<EditText>(R.id.et_pwd).text.toString().trim(),
            getView<EditText>(R.id.et_captcha).text.toString().trim()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ApiObserver<BaseModel<CommonModel>>(this) {
                override fun onSuccess(response: BaseModel<CommonModel>) {
                    // Only a response that ResponseHandler.isSuccess accepts logs out and closes
                    // the screen; any other result leaves the screen open.
                    if (ResponseHandler.isSuccess(response, true)) {
                        ToastUtils.show("修改密码成功，请重新登录")
                        // Clears the stored login, then posts LogoutEvent, then closes, and the
                        // toast tells the user to log in again.
                        AppPreferences.logout()
                        EventBus.getDefault().post(LogoutEvent())
                        finish()
                    }
                }

                override fun onError(e: Throwable) {
                    ResponseHandler.handleError(e)
                }
            })
    }

    /**
     * Routes the back row, the send button, the submit button and the password-visibility row to
     * onClick.
     */
    private fun bindClickListeners() {
        getView<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        getView<TextView>(R.id.tv_send_captcha).setOnClickListener(this)
        getView<Button>(R.id.btn_forget).setOnClickListener(this)
        getView<LinearLayout>(R.id.ll_pwd_hide).setOnClickListener(this)
    }

    private fun initViews() {
        getView<TextView>(R.id.headerbar_title).text = "修改密码"
        getView<ImageView>(R.id.iv_logo).setImageDrawable(ValidatorUtils.logoDrawable(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_pwd)
        initViews()
        bindClickListeners()
    }

    override fun onClick(v: View) {
        if (v === getView<LinearLayout>(R.id.ll_back)) {
            onBackPressed()
        } else if (v === getView<TextView>(R.id.tv_send_captcha)) {
            val phone = getView<EditText>(R.id.et_phone).text.toString().trim()
            // The account must pass either the phone check or the email check, and the captcha
            // request is only sent if it does.
            if (!ValidatorUtils.isPhone(phone) && !ValidatorUtils.isEmail(phone)) {
                ToastUtils.show("手机号或者邮箱不合法")
            } else {
                requestCaptcha(getView<EditText>(R.id.et_phone).text.toString().trim(), 1)
            }
        } else if (v === getView<Button>(R.id.btn_forget)) {
            if (validateInputs()) {
                submitPasswordReset()
            }
        } else if (v === getView<LinearLayout>(R.id.ll_pwd_hide)) {
            val pwd = getView<EditText>(R.id.et_pwd)
            // Any input type other than VISIBLE_PASSWORD counts as hidden, so the first tap shows
            // the text unless the field already had that exact type. Resetting the selection keeps
            // the cursor at the end after the type change.
            pwd.inputType = if (pwd.inputType == VISIBLE_PASSWORD) MASKED_PASSWORD else VISIBLE_PASSWORD
            pwd.setSelection(pwd.text.length)
            // The icon follows the new type: the open icon when the text is visible and the closed
            // icon when it is masked.
            getView<ImageView>(R.id.iv_pwd_hide).setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    if (pwd.inputType == VISIBLE_PASSWORD) R.mipmap.ic_login_pwd_open_white else R.mipmap.ic_login_pwd_close_white
                )
            )
        }
    }

    /**
     * Checks the account, then the password through isPasswordValid, then that the captcha is not
     * blank. It stops at the first failure and shows a toast.
     */
    private fun validateInputs(): Boolean {
        val phone = getView<EditText>(R.id.et_phone).text.toString().trim()
        if (!ValidatorUtils.isPhone(phone) && !ValidatorUtils.isEmail(phone)) {
            ToastUtils.show("手机号或者邮箱不合法")
            return false
        }
        if (!ValidatorUtils.isPasswordValid(getView<EditText>(R.id.et_pwd).text.toString().trim())) {
            ToastUtils.show("密码至少为6个字符")
            return false
        }
        if (TextUtils.isEmpty(getView<EditText>(R.id.et_captcha).text.toString().trim())) {
            ToastUtils.show("请输入验证码")
            return false
        }
        return true
    }

    /**
     * Clearing disposables disposes the running interval before the button is re-enabled, so no
     * later tick disables the button again.
     */
    fun resetCaptchaButton() {
        if (!disposables.isDisposed) {
            disposables.clear()
        }
        getView<TextView>(R.id.tv_send_captcha).isEnabled = true
        getView<TextView>(R.id.tv_send_captcha).text = "重新发送"
        getView<TextView>(R.id.tv_send_captcha).setTextColor(resources.getColor(R.color.colorPrimary))
    }

    /**
     * Takes the account and captcha type from the caller. The countdown starts only on a
     * successful response, and a failure leaves the button enabled for another try.
     */
    fun requestCaptcha(
        phone: String,
        captchaType: Int
    ) {
        ApiClient.service().common_captcha(
            phone,
            captchaType
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ApiObserver<BaseModel<CaptchaModel>>(this) {
                override fun onSuccess(response: BaseModel<CaptchaModel>) {
                    if (ResponseHandler.isSuccess(response, true)) {
                        startCountdown()
                    }
                }

                override fun onError(e: Throwable) {
                    ResponseHandler.handleError(e)
                }
            })
    }

    /**
     * Stops any running countdown, so no tick reaches the views after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!disposables.isDisposed) {
            disposables.clear()
        }
    }

    /**
     * Returns the cached view, or looks it up and caches it. A lookup that finds nothing is not
     * cached, so the next call tries again.
     */
    fun <T : View> getView(resId: Int): T {
        var view: T? = viewCache[resId] as? T
        if (view == null) {
            view = this.findViewById(resId)
            if (view != null) {
                viewCache[resId] = view
            }
        }
        return view as T
    }

    /**
     * The two input types that the visibility toggle switches between.
     */
    companion object {
        private const val MASKED_PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        private const val VISIBLE_PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
    }
}

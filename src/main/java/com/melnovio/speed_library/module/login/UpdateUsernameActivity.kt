/*
 * Changes the account the user is bound to: the user enters a new phone number or email and a
 * captcha requested with type 2, then submits both to user_updateUsername. A successful captcha
 * request starts a one-second countdown on the send button. The countdown is held in disposables
 * and stopped by resetCaptchaButton or onDestroy. On success, the returned user is saved, keeping
 * the stored token when the response carries none, UserInfoEvent is posted and the screen closes.
 * The submitting flag blocks a second submission until the first one gets an answer.
 */
package com.melnovio.speed_library.module.login

import android.os.Bundle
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
import com.melnovio.speed_library.event.UserInfoEvent
import com.melnovio.speed_library.model.BaseModel
import com.melnovio.speed_library.model.CaptchaModel
import com.melnovio.speed_library.model.UserModel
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

class UpdateUsernameActivity : BaseActivity(), View.OnClickListener {

    /**
     * View cache keyed by resource id, filled only by getView.
     */
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * True from the start of submitUsername until onSuccess or onError runs. While it is true,
     * further submissions return at once.
     */
    private var submitting: Boolean = false
    /**
     * Holds the countdown subscription. This class only clears it and never disposes it, so later
     * countdowns can still be added.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Called on each tick to disable the send button and show the seconds left.
     */
    private fun updateCaptchaCountdown(second: Long) {
        getView<TextView>(R.id.tv_send_captcha).isEnabled = false
        getView<TextView>(R.id.tv_send_captcha).text = second.toString() + "S后获取"
        getView<TextView>(R.id.tv_send_captcha).setTextColor(resources.getColor(R.color.text_color_hint))
    }

    private fun startCountdown() {
        // If countdownSeconds() returns 60, ticks 0 to 60 show 60 down to 0, and tick 61 resets
        // the button, which also stops this interval.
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

    private fun submitUsername() {
        // Ignores repeated taps on the submit button while a request is still pending.
        if (submitting) {
            return
        }
        submitting = true

        // The et_phone field holds the new username to bind, and it is sent together with the
        // captcha.
        val username = getView<EditText>(R.id.et_phone).text.toString().trim()
        val captcha = getView<EditText>(R.id.et_captcha).text.toString().trim()

        ApiClient.service().user_updateUsername(username, captcha)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ApiObserver<BaseModel<UserModel>>(this) {
                override fun onSuccess(response: BaseModel<UserModel>) {
                    // The flag is cleared before the result check, so a rejected response also
                    // allows another try.
                    submitting = false
                    if (ResponseHandler.isSuccess(response, true)) {
                        val user = response.getData()
                        // When the response has no data, nothing is saved, but the toast, the
                        // event and finish still run.
                        if (user != null) {
                            val currentUser = AppPreferences.getUser()
                            // Falls back to an empty token when no user is stored.
                            val token = currentUser?.token ?: ""
                            // If the response carries no token, the stored one is copied in. For
                            // example, a returned user with an empty token and a stored token abc
                            // is saved with abc.
                            if (user.token.isEmpty()) {
                                user.token = token
                            }
                            AppPreferences.saveUser(user)
                        }
                        ToastUtils.show("换绑成功")
                        EventBus.getDefault().post(UserInfoEvent())
                        finish()
                    }
                }

                override fun onError(e: Throwable) {
                    // Clearing the flag here lets the user submit again after a failure.
                    submitting = false
                    ResponseHandler.handleError(e)
                }
            })
    }

    /**
     * Routes the back row, the send button and the submit button to onClick.
     */
    private fun bindClickListeners() {
        getView<LinearLayout>(R.id.ll_back).setOnClickListener(this)
        getView<TextView>(R.id.tv_send_captcha).setOnClickListener(this)
        getView<Button>(R.id.btn_submit).setOnClickListener(this)
    }

    private fun initViews() {
        getView<TextView>(R.id.headerbar_title).text = "换绑账号"
        getView<ImageView>(R.id.iv_logo).setImageDrawable(ValidatorUtils.logoDrawable(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_username)
        initViews()
        bindClickListeners()
    }

    override fun onClick(v: View) {
        if (v === getView<LinearLayout>(R.id.ll_back)) {
            onBackPressed()
        } else if (v === getView<TextView>(R.id.tv_send_captcha)) {
            val username = getView<EditText>(R.id.et_phone).text.toString().trim()
            // Only emptiness is checked before the request, with no phone or email format check.
            // Type 2 is passed through to common_captcha.
            if (username.isEmpty()) {
                ToastUtils.show("请输入手机号或邮箱")
                return
            }
            requestCaptcha(username, 2)
        } else if (v === getView<Button>(R.id.btn_submit)) {
            if (validateInputs()) {
                submitUsername()
            }
        }
    }

    /**
     * Requires a non-blank account and a non-blank captcha. It stops at the first missing one and
     * shows a toast.
     */
    private fun validateInputs(): Boolean {
        val username = getView<EditText>(R.id.et_phone).text.toString().trim()
        if (username.isEmpty()) {
            ToastUtils.show("请输入手机号或邮箱")
            return false
        }
        if (TextUtils.isEmpty(getView<EditText>(R.id.et_captcha).text.toString().trim())) {
            ToastUtils.show("请输入验证码")
            return false
        }
        return true
    }

    /**
     * Clearing disposables stops the interval before the button is re-enabled with the resend
     * label.
     */
    private fun resetCaptchaButton() {
        if (!disposables.isDisposed) {
            disposables.clear()
        }
        getView<TextView>(R.id.tv_send_captcha).isEnabled = true
        getView<TextView>(R.id.tv_send_captcha).text = "重新发送"
        getView<TextView>(R.id.tv_send_captcha).setTextColor(resources.getColor(R.color.colorPrimary))
    }

    private fun requestCaptcha(
        username: String,
        captchaType: Int
    ) {
        // Sends the account and captcha type unchanged to common_captcha.
        ApiClient.service().common_captcha(
            username,
            captchaType
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ApiObserver<BaseModel<CaptchaModel>>(this) {
                override fun onSuccess(response: BaseModel<CaptchaModel>) {
                    if (ResponseHandler.isSuccess(response, true)) {
                        // The countdown starts only after a successful response. onError shows
                        // the error, and the button stays enabled for a retry.
                        ToastUtils.show("验证码已发送")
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
     * Returns the cached view, or looks it up and caches it. Misses are not cached, so later calls
     * look again.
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
}

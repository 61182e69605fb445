/*
 * Drives an OTP screen: the UI pushes OtpAction values in and observes OtpViewState values out.
 * Each action, after a one-second throttle, starts an AccountApiManager request on the io
 * scheduler whose result is observed on the main thread, turned into a view state, and bracketed
 * by Loading(true) and Loading(false). Failures are sorted by bizCode: risk codes ask for a
 * captcha view, email-conflict codes during login get their own state, and anything else becomes
 * an error tip. Per-instance counters of sends, verifications and captcha views feed the login
 * analytics, which fire only for the phone or email login types.
 */
package com.xd.intl.account.v2.ui.otp

import com.xd.intl.account.bean.BindStatusBean
import com.xd.intl.account.bean.CodeSendResult
import com.xd.intl.account.bean.UnbindTypeBean
import com.xd.intl.account.utils.AccountApiManager
import com.xd.intl.account.v2.domain.model.OtpReqParam
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.common.bean.XDAccessToken
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.net.NetworkObserver
import com.xd.intl.common.tracker.aliyun.LoginLogger
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.Res
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Every subscription, network requests included, is kept in _disposable.
 */
class OtpViewModel(private val otpType: OtpType) {
    /**
     * BehaviorSubject keeps the latest state, so a view that subscribes late first receives the
     * most recent state before any new ones.
     */
    private val _viewStateSubject: BehaviorSubject<OtpViewState> = BehaviorSubject.create()
    /**
     * hide() exposes a plain Observable, so subscribers cannot push states; only renderViewState
     * emits.
     */
    val viewStateSubject = _viewStateSubject.hide()

    /**
     * Holds the action stream, the wrappers from trackEvent and the network requests.
     */
    private val _disposable = CompositeDisposable()

    /**
     * Every action goes through this one stream, so throttleFirst drops an action that comes
     * within a second of the last one it let through.
     */
    private val _actionSubject: PublishSubject<OtpAction> = PublishSubject.create()

    /**
     * Counts successful code sends across both send paths for this instance; clear() does not
     * reset it.
     */
    private var codeSendTimes = 0
    /**
     * Counts successful union logins only; failed logins do not change it.
     */
    private var verifyTimes = 0
    /**
     * Counts captcha page views for this instance; CaptchaSuccess reads it without incrementing.
     */
    private var captchaTimes = 0

    /**
     * Clearing disposes what _disposable holds, requests in flight too. New actions can still be
     * added afterwards.
     */
    fun clear() = _disposable.clear()

    /**
     * The subject passes the action on synchronously, so it is dispatched on the calling thread
     * before onAction returns. The stream is subscribed on the first action, and again after
     * clear() has disposed it.
     */
    fun onAction(action: OtpAction) {
        // A fresh subscription also starts a fresh throttle window, so the first action after
        // clear() is not dropped.
        if (!_actionSubject.hasObservers()) {
            _disposable.add(
                _actionSubject
                    .throttleFirst(1, TimeUnit.SECONDS)
                    .subscribe {
                        // Throttling only gates starting a request: each request is its own
                        // subscription, so two SendCode actions more than a second apart run two
                        // requests side by side.
                        when (it) {
                            is OtpAction.SendCode -> sendCode(it.otpReqParam, it.sig)
                            is OtpAction.SendCode4Unbind -> sendCode4Unbind(it.otpReqParam, it.sig)
                            is OtpAction.LogIn -> logIn(it.unionToken)
                            is OtpAction.Bind -> bind(it.unionToken)
                            is OtpAction.Unbind -> unbind(it.unbindTypeBean)
                        }
                    }
            )
        }
        _actionSubject.onNext(action)
    }

    fun trackEvent(event: OtpLogEvent) {
        // Observable.just emits synchronously, so the handler runs on the caller's thread and
        // finishes before trackEvent returns; the disposable added here is already completed.
        _disposable.add(
            Observable.just(event)
                .subscribe {
                    when (event) {
                        is OtpLogEvent.PageView -> trackPageView()
                        is OtpLogEvent.ButtonClick -> trackButtonClick(event.buttonType)
                        is OtpLogEvent.CaptchaPageView -> {
                            val scene = event.scene
                            // Incremented before logging, so the first captcha view reports 1 and
                            // a later CaptchaSuccess reports the same number.
                            ++captchaTimes
                            trackCaptchaPageView(scene, captchaTimes)
                        }
                        is OtpLogEvent.CaptchaSuccess -> trackCaptchaSuccess(event.scene, captchaTimes)
                    }
                }
        )
    }

    private fun sendCode(param: OtpReqParam, sig: String?) {
        // Null sig gives a null header map; otherwise the map has the single Risk-Authenticate-Sig
        // entry carrying the sig.
        val headers = sig?.let { mapOf("Risk-Authenticate-Sig" to it) }
        // Loading(true) is rendered when the request is subscribed; doFinally renders
        // Loading(false) after the request ends and also on dispose, so clear() ends the loading
        // state of a request in flight.
        _disposable.add(AccountApiManager.sendVerificationCode(param, headers)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { renderViewState(OtpViewState.Loading(true)) }
            .doFinally { renderViewState(OtpViewState.Loading(false)) }
            .subscribeWith(object : NetworkObserver<CodeSendResult>() {
                override fun onRequestSuccess(data: CodeSendResult) {
                    // Incremented before logging, so the first successful send reports 1.
                    codeSendTimes++
                    trackOtpSendSuccess(codeSendTimes)
                    renderViewState(OtpViewState.ShowCountDownTimer(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    // A failed send logs the count of earlier successes, e.g. 2 after two
                    // successful sends, with an empty reason when errorMsg is null.
                    trackOtpSendFailed(codeSendTimes, networkError.errorMsg ?: "")
                    // Risk codes open the captcha view instead of showing a tip; only other codes
                    // reach the lambda.
                    handleRiskViewError(networkError) {
                        val msg = networkError.errorMsg ?: Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry")
                        // On this path a failure shows ShowAccountErrorTips, while sendCode4Unbind
                        // shows ShowCodeErrorTips for the same error.
                        renderViewState(OtpViewState.ShowAccountErrorTips(msg))
                    }
                }
            }))
    }

    /**
     * Same flow as sendCode against the unbind send endpoint, sharing codeSendTimes and its
     * analytics.
     */
    private fun sendCode4Unbind(param: OtpReqParam, sig: String?) {
        val headers = sig?.let { mapOf("Risk-Authenticate-Sig" to it) }
        _disposable.add(AccountApiManager.sendVerificationCode4Unbind(param, headers)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { renderViewState(OtpViewState.Loading(true)) }
            .doFinally { renderViewState(OtpViewState.Loading(false)) }
            .subscribeWith(object : NetworkObserver<CodeSendResult>() {
                override fun onRequestSuccess(data: CodeSendResult) {
                    codeSendTimes++
                    trackOtpSendSuccess(codeSendTimes)
                    renderViewState(OtpViewState.ShowCountDownTimer(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    trackOtpSendFailed(codeSendTimes, networkError.errorMsg ?: "")
                    handleRiskViewError(networkError) {
                        val msg = networkError.errorMsg ?: Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry")
                        renderViewState(OtpViewState.ShowCodeErrorTips(msg))
                    }
                }
            }))
    }

    /**
     * Verifies the OTP by logging in with the union token; success hands the access token to the
     * view as UnionLoginSuccess.
     */
    private fun logIn(unionToken: UnionToken) {
        _disposable.add(AccountApiManager.unionLogin(unionToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { renderViewState(OtpViewState.Loading(true)) }
            .doFinally { renderViewState(OtpViewState.Loading(false)) }
            .subscribeWith(object : NetworkObserver<XDAccessToken>() {
                override fun onRequestSuccess(data: XDAccessToken) {
                    verifyTimes++
                    trackOtpVerifySuccess(verifyTimes)
                    renderViewState(OtpViewState.UnionLoginSuccess(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    // A first failed login reports 0, since verifyTimes only grows on success.
                    trackOtpVerifyFailed(verifyTimes, networkError.errorMsg ?: "")
                    // Email-conflict codes are checked before risk codes; only errors matching
                    // neither show a code tip.
                    handleEmailConflictError(networkError) {
                        handleRiskViewError(networkError) {
                            val msg = networkError.errorMsg ?: Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry")
                            renderViewState(OtpViewState.ShowCodeErrorTips(msg))
                        }
                    }
                }
            }))
    }

    /**
     * Unlike sending and login, bind and unbind update no counters and log no analytics.
     */
    private fun bind(unionToken: UnionToken) {
        _disposable.add(AccountApiManager.unionBind(unionToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { renderViewState(OtpViewState.Loading(true)) }
            .doFinally { renderViewState(OtpViewState.Loading(false)) }
            .subscribeWith(object : NetworkObserver<BindStatusBean>() {
                override fun onRequestSuccess(data: BindStatusBean) {
                    // The bind status is passed to the view as is; the view decides what it means.
                    renderViewState(OtpViewState.BindProcessResult(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    handleRiskViewError(networkError) {
                        val msg = networkError.errorMsg ?: Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry")
                        renderViewState(OtpViewState.ShowCodeErrorTips(msg))
                    }
                }
            }))
    }

    /**
     * Mirrors bind against the unbind endpoint, with the same success and failure states.
     */
    private fun unbind(unbindTypeBean: UnbindTypeBean) {
        _disposable.add(AccountApiManager.unbind(unbindTypeBean)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { renderViewState(OtpViewState.Loading(true)) }
            .doFinally { renderViewState(OtpViewState.Loading(false)) }
            .subscribeWith(object : NetworkObserver<BindStatusBean>() {
                override fun onRequestSuccess(data: BindStatusBean) {
                    renderViewState(OtpViewState.BindProcessResult(data))
                }

                override fun onRequestFailure(networkError: NetworkError) {
                    handleRiskViewError(networkError) {
                        val msg = networkError.errorMsg ?: Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry")
                        renderViewState(OtpViewState.ShowCodeErrorTips(msg))
                    }
                }
            }))
    }

    /**
     * otherWise runs only when bizCode is not one of the three listed codes, letting callers chain
     * further checks.
     */
    private fun handleEmailConflictError(networkError: NetworkError, otherWise: () -> Unit) {
        when (networkError.bizCode) {
            40021, 40901, 40902 -> {
                renderViewState(OtpViewState.EmailConflictError(networkError))
            }
            else -> otherWise()
        }
    }

    /**
     * Shared by every request; for a risk code the view gets ShowRiskView and otherWise is
     * skipped, so no error tip appears.
     */
    private fun handleRiskViewError(networkError: NetworkError, otherWise: () -> Unit) {
        when (networkError.bizCode) {
            40024, 40025 -> {
                // as? String yields null when the map is null, the key is absent or the value is
                // not a String; ShowRiskView then gets an empty scene.
                val scene = networkError.errorDataMap?.get("captcha_scene") as? String
                renderViewState(OtpViewState.ShowRiskView(scene ?: ""))
            }
            else -> otherWise()
        }
    }

    /**
     * Every state change passes through here, so the subject's latest value is always the last
     * state rendered.
     */
    private fun renderViewState(state: OtpViewState) = _viewStateSubject.onNext(state)

    //<editor-fold desc="Analytics">
    private fun trackPageView() {
        // Any otpType other than the two login types logs nothing; each tracker below follows the
        // same rule.
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().smsLoginPage("", "")
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailLoginPage()
        }
    }

    private fun trackButtonClick(buttonType: OtpLogEvent.ButtonType) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().phoneBtnClick(buttonType.type)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailBtnClick(buttonType.type)
        }
    }

    private fun trackOtpSendSuccess(times: Int) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().mobileOtpSendSuccess(times)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailOtpSendSuccess(times)
        }
    }

    private fun trackOtpVerifySuccess(times: Int) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().mobileOtpVerifySuccess(times)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailOtpVerifySuccess(times)
        }
    }

    private fun trackOtpSendFailed(times: Int, reason: String) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().mobileOtpSendFailed(times, reason)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailOtpSendFailed(times, reason)
        }
    }

    private fun trackOtpVerifyFailed(times: Int, reason: String) {
        if (otpType == PhoneOtpType.Login) {
            LoginLogger.getInstance().mobileOtpVerifyFailed(times, reason)
        } else if (otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().emailOtpVerifyFailed(times, reason)
        }
    }

    private fun trackCaptchaPageView(scene: String, times: Int) {
        // Captcha views and successes are logged the same way for both login types, with the
        // shared captchaTimes count.
        if (otpType == PhoneOtpType.Login || otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().captchaPage(scene, times)
        }
    }

    private fun trackCaptchaSuccess(scene: String, times: Int) {
        if (otpType == PhoneOtpType.Login || otpType == EmailOtpType.Login) {
            LoginLogger.getInstance().captchaSuccess(scene, times)
        }
    }
    //</editor-fold>
}

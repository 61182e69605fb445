/*
 * Tests OtpViewModel against the local API server and AccountRoutes by watching its
 * viewStateSubject and the AliyunLogService records. Every model's states go into one shared list;
 * act advances the throttle clock a second, sends an action and waits for the first non-Loading
 * state added after it. logIn sends a code and logs in with the last code AccountRoutes issued for
 * that account, which also creates the accounts the bind test later conflicts with. events pairs
 * each log event with its times field, or its scene field when times is absent. One test overrides
 * the union login route and restores AccountRoutes in finally.
 */
package com.xd.intl.account.v2.ui.otp

import com.xd.aliyun.log.AliyunLogService
import com.xd.testing.await
import com.xd.testing.throttleClock
import com.xd.intl.account.bean.BindStatusBean
import com.xd.intl.account.bean.CodeSendResult
import com.xd.intl.account.bean.UnbindTypeBean
import com.xd.intl.account.v2.domain.model.OtpReqParam
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.common.entities.LoginEntryType.EMAIL
import com.xd.intl.common.entities.LoginEntryType.PHONE
import com.xd.stub.AccountRoutes
import com.xd.stub.XDApiServer
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OtpViewModelTest {
    /**
     * Shared by every model a test creates, so act reads only the states added after its own
     * action.
     */
    private val states = Collections.synchronizedList(mutableListOf<OtpViewState>())
    /**
     * Throttle clock from com.xd.testing that the tests advance by hand; a second action inside
     * one second is dropped, as aSecondTapWithinASecondIsDropped shows.
     */
    private val clock = throttleClock()

    @Before
    fun setUp() {
        XDApiServer.start()
        // The records are global, so they are cleared to leave events() with only this test's
        // entries.
        AliyunLogService.records.clear()
    }

    /**
     * Resets any RxJava plugin hooks installed during the test.
     */
    @After
    fun tearDown() = RxJavaPlugins.reset()

    private fun model(type: OtpType) = OtpViewModel(type).also { it.viewStateSubject.subscribe { s -> states.add(s) } }

    /** The state that answers the action (loading states left out), a second after the last one. */
    private fun OtpViewModel.act(action: OtpAction): OtpViewState {
        // Advancing first puts this action outside the one-second window of the previous one, so
        // it isn't dropped.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        // Index taken before the action, so states from earlier actions are skipped.
        val from = states.size
        onAction(action)
        return await { states.drop(from).firstOrNull { it !is OtpViewState.Loading } }
    }

    private fun OtpViewModel.logIn(type: Int, account: String): OtpViewState {
        act(OtpAction.SendCode(OtpReqParam(type, account)))
        return act(OtpAction.LogIn(UnionToken(type, account, AccountRoutes.lastCode(account))))
    }

    /**
     * The Elvis operator falls back to the scene field only when the record has no times field.
     */
    private fun events() = AliyunLogService.records.map { it.event to (it.fields["times"] ?: it.fields["scene"]) }

    @Test
    fun emailLoginSendsACodeRejectsAWrongOneAndLogsInWithTheRightOne() {
        val vm = model(EmailOtpType.Login)
        val mail = "ann@example.com"
        // The first send answers a countdown of 60.
        assertEquals(OtpViewState.ShowCountDownTimer(CodeSendResult(60)), vm.act(OtpAction.SendCode(OtpReqParam(EMAIL.type, mail))))
        // A wrong code gives the error tip without ending the flow; the right code then logs in
        // and the result has a kid.
        assertEquals(OtpViewState.ShowCodeErrorTips("The code is wrong or has expired."),
            vm.act(OtpAction.LogIn(UnionToken(EMAIL.type, mail, "wrong"))))
        val success = vm.act(OtpAction.LogIn(UnionToken(EMAIL.type, mail, AccountRoutes.lastCode(mail))))
        assert(success is OtpViewState.UnionLoginSuccess && success.data.kid != null)
        // Expected events in order with their times values: one send success, one verify failure
        // with 0, one verify success.
        assertEquals(listOf("email_otp_send_success" to 1, "email_otp_verify_failed" to 0, "email_otp_verify_success" to 1), events())
    }

    @Test
    fun aSecondTapWithinASecondIsDropped() {
        val vm = model(EmailOtpType.Login)
        val param = OtpReqParam(EMAIL.type, "dan@example.com")
        // Both sends go out with no clock advance between them, so the second falls inside the
        // one-second window.
        vm.onAction(OtpAction.SendCode(param))
        vm.onAction(OtpAction.SendCode(param))
        // Right after the two calls only one Loading(true) has arrived; the response comes later.
        assertEquals(listOf(OtpViewState.Loading(true)), states.toList())
        assertEquals(OtpViewState.ShowCountDownTimer(CodeSendResult(60)), await { states.firstOrNull { it !is OtpViewState.Loading } })
    }

    @Test
    fun bindsAndUnbindsWithCodesButNotAnAccountsOtherAccount() {
        model(PhoneOtpType.Login).logIn(EMAIL.type, "taken@example.com")
        model(PhoneOtpType.Login).logIn(PHONE.type, "5550001")
        val vm = model(EmailOtpType.Bind)
        val mail = "bob@example.com"
        vm.act(OtpAction.SendCode(OtpReqParam(EMAIL.type, mail)))
        // Binding answers a BindStatusBean with status 1; unbinding below answers status 0.
        assertEquals(OtpViewState.BindProcessResult(BindStatusBean(EMAIL.type, 1)),
            vm.act(OtpAction.Bind(UnionToken(EMAIL.type, mail, AccountRoutes.lastCode(mail)))))
        // Unbinding needs its own code, read with lastCode(mail, unbind = true).
        vm.act(OtpAction.SendCode4Unbind(OtpReqParam(EMAIL.type, mail)))
        assertEquals(OtpViewState.BindProcessResult(BindStatusBean(EMAIL.type, 0)),
            vm.act(OtpAction.Unbind(UnbindTypeBean(EMAIL.type, AccountRoutes.lastCode(mail, unbind = true)))))

        // The bind conflict (40901) is no e-mail conflict there: only a login asks for that.
        vm.act(OtpAction.SendCode(OtpReqParam(EMAIL.type, "taken@example.com"), "sig"))
        // Binding an account that already belongs to another login answers the code-error tip, not
        // an EmailConflictError.
        assertEquals(OtpViewState.ShowCodeErrorTips("It is bound to another account."), vm.act(
            OtpAction.Bind(UnionToken(EMAIL.type, "taken@example.com", AccountRoutes.lastCode("taken@example.com")))))
        // No event in this test starts with "email", though two of the sends were for e-mail
        // accounts.
        assertEquals(emptyList<Any>(), events().filter { it.first.startsWith("email") })
    }

    @Test
    fun riskAsksForACaptchaAndOtherSendFailuresTellTheAccount() {
        val vm = model(PhoneOtpType.Login)
        val param = OtpReqParam(PHONE.type, "5550002")
        // The first send succeeds; the same phone sending again one second later gets ShowRiskView
        // with the scene "send_code".
        vm.act(OtpAction.SendCode(param))
        assertEquals(OtpViewState.ShowRiskView("send_code"), vm.act(OtpAction.SendCode(param)))
        // trackEvent logs directly: the two page views carry times 1 and 2 in the list below.
        vm.trackEvent(OtpLogEvent.CaptchaPageView("send_code"))
        vm.trackEvent(OtpLogEvent.CaptchaPageView("send_code"))
        vm.trackEvent(OtpLogEvent.CaptchaSuccess("send_code"))
        // A send carrying the captcha signature succeeds again.
        assert(vm.act(OtpAction.SendCode(param, "captcha-sig")) is OtpViewState.ShowCountDownTimer)

        vm.act(OtpAction.SendCode4Unbind(param))
        // Unbind sends hit the same risk check, with the scene "unbind_code".
        assertEquals(OtpViewState.ShowRiskView("unbind_code"), vm.act(OtpAction.SendCode4Unbind(param)))
        // An empty account answers the account error tip.
        assertEquals(OtpViewState.ShowAccountErrorTips("account is missing"), vm.act(OtpAction.SendCode(OtpReqParam(PHONE.type, ""))))
        // Traced: send success 1, risk as send failed 1, two page views, captcha success 2, send
        // success 2, the unbind send as success 3, then the unbind risk and the empty account both
        // as send failed 3.
        assertEquals(listOf("mobile_otp_send_success" to 1, "mobile_otp_send_failed" to 1, "captcha_page" to 1,
            "captcha_page" to 2, "captcha_success" to 2, "mobile_otp_send_success" to 2, "mobile_otp_send_success" to 3,
            "mobile_otp_send_failed" to 3, "mobile_otp_send_failed" to 3), events())
    }

    @Test
    fun emailConflictsOfALoginGoToTheirOwnStateBeforeTheRiskCheck() {
        val vm = model(EmailOtpType.Login)
        // Biz codes returned in order, one for each login request.
        val answers = ArrayDeque(listOf(40021, 40901, 40902, 40025))
        XDApiServer.route("/api/login/v1/union") {
            // Each request answers HTTP 409 with the next code and a captcha_scene of "login".
            XDApiServer.error(409, answers.removeFirst(), "conflict", mapOf("captcha_scene" to "login"))
        }
        try {
            val token = UnionToken(EMAIL.type, "cat@example.com", "123456")
            // 40021, 40901 and 40902 each give EmailConflictError carrying that biz code; the
            // fourth code, 40025, gives the risk view with the scene from the error.
            val codes = (1..3).map { (vm.act(OtpAction.LogIn(token)) as OtpViewState.EmailConflictError).networkError.bizCode }
            assertEquals(listOf(40021, 40901, 40902), codes)
            assertEquals(OtpViewState.ShowRiskView("login"), vm.act(OtpAction.LogIn(token)))
        } finally {
            // Puts the AccountRoutes handlers back even when an assertion fails.
            AccountRoutes.register()
        }
    }
}

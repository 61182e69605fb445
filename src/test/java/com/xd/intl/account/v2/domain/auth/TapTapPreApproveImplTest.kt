/*
 * Tests the TapTap pre-approve authorization in the CN region, where a sign-in confirmation
 * decides the outcome. setUp hosts a plain fragment in a Robolectric activity and sets the region
 * and permissions on the shared XDConfigManager singleton; tearDown resets only the region. Each
 * test calls authorize, which subscribes to the Single, lets a lambda answer the screen that
 * appears, then waits for the token or the error. One test answers through the dialog fragment
 * found by its tag. The other registers a service whose sign-in finds no number, so a
 * TapTapSignInConfirmActivity is started instead and the AliyunLogService records are checked.
 */
package com.xd.intl.account.v2.domain.auth

import android.app.Activity
import android.app.Fragment
import android.view.View
import com.taptap.sdk.LoginManager
import com.tds.common.isc.IscServiceManager
import com.xd.aliyun.log.AliyunLogService
import com.xd.intl.account.R
import com.xd.testing.await
import com.xd.intl.account.callback.IGetOneKeySignInTokenCallback
import com.xd.intl.account.ui.TapTapSignInConfirmActivity
import com.xd.intl.account.v2.domain.model.LoginException
import com.xd.intl.account.v2.domain.model.TapUnionToken
import com.xd.intl.common.utils.XDConfigManager
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class TapTapPreApproveImplTest {
    /** The phone one-key sign-in service, when its environment can't find the number. */
    class NoNumberOneKeySignIn {
        /**
         * Reports the environment as available, so the sign-in goes on to ask this service for a
         * token.
         */
        fun isEnvAvailable() = true

        /**
         * Answers at once with a null token and the text "no number", which the test later finds
         * in the log's extras field.
         */
        fun startAliOneKeySignIn(activity: Activity, permissions: Array<String>?, callback: IGetOneKeySignInTokenCallback) {
            callback.onTokenResult(null, "no number")
        }
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Host for authorize; setUp attaches it to the activity under the tag "host" before any test
     * calls authorize.
     */
    private val fragment = Fragment()

    @Before
    fun setUp() {
        // Nothing answers to the service's methods: the sign-in's IscException branch.
        IscServiceManager.register("XDThirdLoginCN", Any())
        // commitNow attaches the fragment synchronously, so it is added before the test's first
        // authorize call.
        activity.fragmentManager.beginTransaction().add(fragment, "host").commitNow()
        // The config manager is a singleton that outlives the test: tearDown resets the region,
        // but tapPermissions stay set.
        XDConfigManager.getInstance().isRegionTypeCN = true
        XDConfigManager.getInstance().tapPermissions = listOf("public_profile")
    }

    @After
    fun tearDown() {
        XDConfigManager.getInstance().isRegionTypeCN = false
    }

    /**
     * Success and error both go into the same reference, so the result is typed Any and callers
     * cast it or check it with is. The answer lambda runs after subscribe, once the sign-in has
     * asked for its screen.
     */
    private fun authorize(answer: (Activity) -> Unit): Any {
        val result = AtomicReference<Any>()
        TapTapPreApproveImpl().authorize(fragment).subscribe({ result.set(it) }, { result.set(it) })
        answer(activity)
        return await { result.get() }
    }

    /**
     * Waits until the confirmation dialog fragment, found by its tag, has a view, then clicks the
     * view with the given id.
     */
    private fun clickInDialog(id: Int) = await {
        activity.fragmentManager.findFragmentByTag("TapTapSignInConfirmDialogFragment")?.view
    }.findViewById<View>(id).performClick()

    @Test
    fun inCnTheConfirmDialogDecidesTheSignIn() {
        // Confirming yields a token whose scopes are the configured permissions, and LoginManager
        // is left not pre-approved.
        val token = authorize { clickInDialog(R.id.btn_confirm) } as TapUnionToken
        assertEquals("public_profile", token.scopes)
        assertFalse(LoginManager.getInstance().isPreApproved)

        // The back arrow in the same dialog ends the sign-in as a CancelException.
        assert(authorize { clickInDialog(R.id.iv_back) } is LoginException.CancelException)
    }

    @Test
    fun whenThePhoneSignInFindsNoNumberTheConfirmScreenDecides() {
        // Replaces the plain object registered in setUp, so the phone sign-in runs and reports
        // that it found no number.
        IscServiceManager.register("XDThirdLoginCN", NoNumberOneKeySignIn())
        // Waits for the intent the activity started, builds the confirm screen from it, presses
        // back or clicks confirm, then destroys the screen.
        val confirm = { back: Boolean ->
            val intent = await { shadowOf(activity).nextStartedActivity }
            val screen = Robolectric.buildActivity(TapTapSignInConfirmActivity::class.java, intent).setup()
            if (back) screen.get().onBackPressed() else screen.get().findViewById<View>(R.id.btn_confirm).performClick()
            screen.destroy()
        }
        assert(authorize { confirm(false) } is TapUnionToken)
        // After a confirmed sign-in, the last log record carries "sso_fail" as its result.
        assertEquals("sso_fail", AliyunLogService.records.last().fields["result"])

        assert(authorize { confirm(true) } is LoginException.CancelException)
        // The extras field holds the message the phone sign-in passed to its callback.
        assertEquals("no number", AliyunLogService.records.last().fields["extras"])
    }
}

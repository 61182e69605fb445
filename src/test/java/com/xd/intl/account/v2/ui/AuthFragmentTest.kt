/*
 * Tests AuthFragment driving a TapTapAuthImpl and reporting through its AuthCallback. signIn adds
 * a new fragment under AuthFragment.TAG and waits for the first entry the callback put into
 * results, removing it so a later signIn in the same test reads its own answer. TapLoginHelper is
 * told beforehand to cancel or fail the next login. The tests check the success token, the cancel
 * toast, the error message, and that the fragment removes itself.
 */
package com.xd.intl.account.v2.ui

import android.app.Activity
import com.taptap.sdk.AccountGlobalError
import com.taptap.sdk.TapLoginHelper
import com.tds.common.isc.IscServiceManager
import com.xd.testing.await
import com.xd.intl.account.v2.domain.auth.TapTapAuthImpl
import com.xd.intl.account.v2.domain.model.LoginException
import com.xd.intl.account.v2.domain.model.TapUnionToken
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.common.entities.LoginEntryType
import com.xd.intl.common.utils.XDConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class AuthFragmentTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Synchronized list that the callback adds to and signIn takes from.
     */
    private val results = Collections.synchronizedList(mutableListOf<Any>())
    private val callback = object : AuthFragment.AuthCallback {
        override fun onAuthSuccess(unionToken: UnionToken) {
            results.add(unionToken)
        }

        override fun onAuthError(exception: LoginException) {
            results.add(exception)
        }
    }

    private fun signIn(): Any {
        // commit is asynchronous; the await below covers the wait for the fragment to run.
        activity.fragmentManager.beginTransaction()
            .add(AuthFragment.newInstance(TapTapAuthImpl(), callback), AuthFragment.TAG).commit()
        return await { results.removeFirstOrNull() }
    }

    @Test
    fun signsInWithTapTapForTheConfiguredPermissionsEvenInCnWithoutThePhoneService() {
        // A plain object under this name offers no phone sign-in methods.
        IscServiceManager.register("XDThirdLoginCN", Any())
        XDConfigManager.getInstance().isRegionTypeCN = true
        XDConfigManager.getInstance().tapPermissions = listOf("public_profile", "user_friends")
        val token = signIn() as TapUnionToken
        // Reset before the asserts, so a failing assert doesn't leave the CN region set for later
        // tests.
        XDConfigManager.getInstance().isRegionTypeCN = false
        assertEquals(LoginEntryType.TAP_TAP.type, token.type)
        // The scopes are the permissions joined with commas and no spaces.
        assertEquals("public_profile,user_friends", token.scopes)
        // After success the fragment is no longer found under its tag.
        assertNull(activity.fragmentManager.findFragmentByTag(AuthFragment.TAG))
    }

    @Test
    fun cancelAndErrorEndTheSignIn() {
        TapLoginHelper.cancelNextLogin()
        assert(signIn() is LoginException.CancelException)
        // A cancelled sign-in also shows this toast text.
        assertEquals("Authorization canceled.", ShadowToast.getTextOfLatestToast())

        TapLoginHelper.failNextLogin(AccountGlobalError(403, "denied"))
        val error = signIn() as LoginException.ThirdPartyAuthException
        // The message is the TapTap error written as JSON with its code and message.
        assertEquals("{\"code\":403,\"message\":\"denied\"}", error.message)
    }

    @Test
    fun withoutATaskItRemovesItself() {
        // Built without newInstance, the fragment has no task or callback; the await waits until
        // it is gone from the manager.
        activity.fragmentManager.beginTransaction().add(AuthFragment(), AuthFragment.TAG).commit()
        await { true.takeIf { activity.fragmentManager.findFragmentByTag(AuthFragment.TAG) == null } }
    }
}

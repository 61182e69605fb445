/*
 * Tests UserDashboardActivity and UserDashboardViewModel against the local API server, whose base
 * address setUp keeps in host. loadedUrl waits until the activity's WebView reports a loaded URL.
 * The tests cover the URL built from a RoleInfo, the error view after a failing session-code
 * request and the retry by touching it, and the order, thread and throttling of the view model's
 * states. The throttle clock is advanced by hand so a retry falls outside the one-second window.
 */
package com.xd.intl.account.v2.ui.userdashboard

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.xd.intl.account.R
import com.xd.intl.account.XDGAccount
import com.xd.testing.await
import com.xd.testing.awaitUntil
import com.xd.testing.throttleClock
import com.xd.intl.account.v2.entity.RoleInfo
import com.xd.stub.AccountRoutes
import com.xd.stub.XDApiServer
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Collections
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UserDashboardActivityTest {
    /**
     * Base URL returned by XDApiServer.start; the loaded page URL starts with it.
     */
    private lateinit var host: String
    private val clock = throttleClock()

    @Before
    fun setUp() {
        host = XDApiServer.start()
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    private fun loadedUrl(dashboard: Activity) = await { shadowOf(dashboard.findViewById<WebView>(R.id.web_view)).lastLoadedUrl }

    @Test
    fun opensTheDashboardPageWithASessionCodeForTheRole() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Opening the dashboard starts an activity from the game; the test builds
        // UserDashboardActivity from that intent.
        XDGAccount.openUserDashboard(game, RoleInfo("r1", "Knight", null))
        val intent = shadowOf(game).nextStartedActivity
        val url = loadedUrl(Robolectric.buildActivity(UserDashboardActivity::class.java, intent).setup().get())
        // The role id and name become query parameters; the null third RoleInfo field adds none.
        assertEquals("$host/personal-info?role_id=r1&role_name=Knight", url)
    }

    @Test
    fun aFailedCodeShowsTheErrorAndTouchingItTriesAgain() {
        // The session-code request answers 403 with a biz code and a message, and the message is
        // shown as a toast.
        XDApiServer.route("/api/account/v1/session/code") { XDApiServer.error(403, 40300, "Not allowed.") }
        val dashboard = Robolectric.buildActivity(UserDashboardActivity::class.java).setup().get()
        val errorView = dashboard.findViewById<View>(R.id.ll_error_view)
        await { true.takeIf { errorView.visibility == View.VISIBLE } }
        assertEquals("Not allowed.", ShadowToast.getTextOfLatestToast())

        // Restores the normal routes before the retry.
        AccountRoutes.register()
        // Without this advance the retry click would fall inside the one-second window and be
        // dropped.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        errorView.performClick()
        // Only the path is compared.
        assertEquals("/personal-info", Uri.parse(loadedUrl(dashboard)).path)
        assertEquals(View.GONE, errorView.visibility)
    }

    @Test
    fun statesComeInOrderOnTheMainThreadAndALoadWithinASecondIsDropped() {
        val model = UserDashboardViewModel()
        val states = Collections.synchronizedList(mutableListOf<UserDashboardViewState>())
        val onMain = Collections.synchronizedList(mutableListOf<Boolean>())
        // Records each state and whether it arrived on the main looper.
        model.viewStateSubject.subscribe {
            states.add(it)
            onMain.add(Looper.myLooper() == Looper.getMainLooper())
        }
        model.onAction(UserDashboardAction.LoadData)
        // The second LoadData comes within a second of the first, so it adds no states of its own.
        model.onAction(UserDashboardAction.LoadData)
        awaitUntil { states.size >= 3 }
        assertEquals(UserDashboardViewState.Loading(true), states[0])
        assert(states[1] is UserDashboardViewState.LoadTokenSessionWeb)
        assertEquals(UserDashboardViewState.Loading(false), states[2])
        // All three states were delivered on the main thread.
        assertEquals(listOf(true, true, true), onMain)
    }
}

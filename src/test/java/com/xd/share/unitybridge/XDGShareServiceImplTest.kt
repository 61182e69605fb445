package com.xd.share.unitybridge

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.facebook.share.widget.ShareDialog
import com.tds.common.bridge.BridgeCallback
import com.xd.share.XDGShare
import com.xd.share.callback.XDGShareCallback
import com.xd.share.model.ShareFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class XDGShareServiceImplTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val service = XDGShareServiceImpl()
    private val answers = ArrayList<String>()
    private val callback = BridgeCallback<String> { answers.add(it) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Removes the returned request from the queue, so each share has to start a new one.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivityForResult.intent

    @Test
    fun facebookSharesUrlWithMessageThroughTheBridge() {
        // Only the Facebook app is installed, so the LINE check answers false.
        shadowOf(activity.packageManager).installPackage(
            PackageInfo().apply { packageName = "com.facebook.katana" })
        service.isTargetInstalled(activity, XdgShareTarget.FACEBOOK, callback)
        service.isTargetInstalled(activity, XdgShareTarget.LINE, callback)
        assertEquals(listOf("""{"success":true}""", """{"success":false}"""), answers)
        answers.clear()

        service.shareUrlMessageWithTarget(activity, XdgShareTarget.FACEBOOK, "https://game.example/a", "Join me", callback)
        // The request is started on a later main-looper turn, so the looper is run before the test
        // reads it.
        idle()
        val request = started()
        assertEquals(
            "ShareLinkContent(contentUrl=https://game.example/a, quote=Join me)",
            request.getStringExtra(ShareDialog.EXTRA_CONTENT)
        )
        // RESULT_OK with no error extra is answered as success.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent())
        idle()
        assertEquals(listOf("""{"success":true}"""), answers)
        // The fragment that waited for the result is removed once it has answered.
        assertNull(activity.fragmentManager.findFragmentByTag(ShareFragment.TAG))
    }

    @Test
    fun facebookCancelAndErrorAnswers() {
        service.shareUrlWithTarget(activity, XdgShareTarget.FACEBOOK, "https://game.example/b", callback)
        idle()
        // A canceled result with no data answers success false.
        shadowOf(activity).receiveResult(started(), Activity.RESULT_CANCELED, null)
        service.shareUrlWithTarget(activity, XdgShareTarget.FACEBOOK, "https://game.example/c", callback)
        idle()
        // The error extra makes the answer a failure with code -1, even though the result code is
        // RESULT_OK.
        shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, Intent().putExtra(ShareDialog.EXTRA_ERROR, "no network"))
        idle()
        assertEquals("""{"success":false}""", answers[0])
        val error = JSONObject(answers[1]).getJSONObject("error")
        assertEquals(-1, error.getInt("code"))
        assertEquals("error :no network", error.getString("errorMsg"))
    }

    @Test
    fun lineJoinsMessageAndUrlAndAnswersAtOnce() {
        service.shareUrlMessageWithTarget(activity, XdgShareTarget.LINE, "https://game.example/d", "Join me", callback)
        idle()
        // The message comes first, then one space, then the URL. Without a message the path is
        // just the URL.
        assertEquals("line://msg/text/Join me https://game.example/d", started().dataString)
        service.shareUrlWithTarget(activity, XdgShareTarget.LINE, "https://game.example/e", callback)
        idle()
        assertEquals("line://msg/text/https://game.example/e", started().dataString)
        assertEquals(listOf("""{"success":true}""", """{"success":true}"""), answers)
    }

    @Test
    fun unsupportedTypeNullUriUnknownTargetAndNoImageFail() {
        val png = ByteArrayOutputStream()
        // A real 4×4 PNG, so the LINE failure comes from the share type and not from bad image
        // data.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        service.shareImageDataWithTarget(activity, XdgShareTarget.LINE, Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), callback)
        // An empty string decodes to no image.
        service.shareImageDataWithTarget(activity, XdgShareTarget.FACEBOOK, "", callback)
        service.shareUrlWithTarget(activity, 7, "https://game.example/f", callback)
        val errors = ArrayList<String?>()
        val shareCallback = object : XDGShareCallback {
            override fun shareSuccess() {}
            override fun shareCancel() {}
            override fun shareFailed(error: String?) {
                errors.add(error)
            }
        }
        // A null Uri fails on both targets, each with its own message.
        XDGShare.share(activity, XdgShareTarget.FACEBOOK, null as Uri?, shareCallback)
        XDGShare.share(activity, XdgShareTarget.LINE, null as Uri?, shareCallback)
        // A missing file decodes to no image, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // The path names no file, so decoding finds no image.
        XDGShare.share(activity, XdgShareTarget.FACEBOOK, Uri.parse("/no/such/image.png"), shareCallback)
        idle()
        // Only the three bridge calls write answers; the XDGShare.share failures reach errors
        // instead.
        assertEquals(
            listOf(
                "error :share image data is no image.", "error :unsupported share target: 7",
                "error :LINE share failed: Unsupported share type: 2"
            ),
            answers.map { JSONObject(it).getJSONObject("error").getString("errorMsg") }
        )
        assertEquals(
            listOf(
                "facebook share error, imageUri is null.", "LINE share failed: share image uri is null.",
                "facebook share error, image cannot be decoded."
            ), errors
        )
        // None of the failing calls started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}

/*
 * Runs the global share service for Facebook and LINE through the Unity bridge's XDGShareService
 * interface: install checks first, then four kinds of share for each target. After each share it
 * waits for either a callback or an activity started for result. It prints what that activity was
 * given and, if no answer has come, feeds back RESULT_OK as the player's post.
 */
package com.xd.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import com.facebook.share.widget.ShareDialog
import com.tds.common.bridge.BridgeCallback
import com.xd.share.unitybridge.XDGShareService
import com.xd.share.unitybridge.XdgShareTarget
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

/** Global sharing as the Unity bridge calls it; the player posts each share that an app shows. */
fun GameActivity.playShare() {
    // The implementation is loaded by reflection and cast to the interface, so the example is
    // written only against XDGShareService.
    val service = Class.forName("com.xd.share.unitybridge.XDGShareServiceImpl")
        .getDeclaredConstructor().newInstance() as XDGShareService
    val targets = listOf("Facebook" to XdgShareTarget.FACEBOOK, "LINE" to XdgShareTarget.LINE)
    for ((name, target) in targets) {
        service.isTargetInstalled(this, target) { print("share: $name installed", it) }
    }
    // The PNG bytes stay in memory. They are written to a file for the uri share and
    // Base64-encoded without line breaks for the bytes share.
    val png = ByteArrayOutputStream()
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
    val image = File(cacheDir, "screenshot.png").apply { writeBytes(png.toByteArray()) }
    val url = "https://game.example/invite"
    for ((name, target) in targets) {
        val shares = listOf<Pair<String, (BridgeCallback<String>) -> Unit>>(
            "url" to { service.shareUrlWithTarget(this, target, url, it) },
            "url with message" to { service.shareUrlMessageWithTarget(this, target, url, "Play with me", it) },
            "image uri" to { service.shareImageWithTarget(this, target, Uri.fromFile(image).toString(), it) },
            "image bytes" to {
                service.shareImageDataWithTarget(this, target, Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), it)
            },
        )
        for ((label, share) in shares) {
            var answer: String? = null
            share { answer = it }
            settle(1000) { answer != null || shadowOf(this).peekNextStartedActivityForResult() != null }
            shadowOf(this).nextStartedActivityForResult?.let { started ->
                val given = started.intent.getStringExtra(ShareDialog.EXTRA_CONTENT) ?: started.intent.dataString
                print("share: $name was given", given)
                // RESULT_OK is sent only when no answer has come yet, so a share that already
                // answered gets no second result.
                if (answer == null) shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent())
            }
            // The second wait gives the result that was fed back time to reach the callback.
            settle(1000) { answer != null }
            print("share: $name $label answered", answer)
        }
    }
}

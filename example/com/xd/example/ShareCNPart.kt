/*
 * Installs WeChat, QQ and Weibo on the phone, then checks each one's install state and runs three
 * shares to it through the China share service, waiting for each share's callback. A share may
 * answer at once or start an activity instead. The opened function plays that activity's part: it
 * opens the share bridge, or it forges WeChat's reply and hands it to WXEntryActivity. After that
 * the answer is awaited once more.
 */
package com.xd.example

import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Bundle
import com.tds.common.bridge.BridgeCallback
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.xd.share.cn.bridge.XDShareBridgeActivity
import com.xd.share.cn.unityBridge.XDShareServiceImpl
import com.xd.share.cn.wxapi.WXEntryActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** China sharing as the Unity bridge calls it, on a phone with WeChat, QQ and Weibo, which accept each share. */
fun GameActivity.playShareCN() {
    for (app in listOf("com.tencent.mm", "com.tencent.mobileqq", "com.sina.weibo")) {
        shadowOf(packageManager).installPackage(PackageInfo().apply {
            packageName = app
            applicationInfo = ApplicationInfo().apply {
                packageName = app
                // Each installed app's application info carries an Open SDK version under the key
                // that the WeChat Open SDK reads from the installed app.
                metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000) }
            }
        })
    }
    val service = XDShareServiceImpl()
    // One 8x8 PNG is written to the cache dir, and its path is used by each image share.
    val image = File(cacheDir, "cn_screenshot.png").apply {
        outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    val page = JSONObject().put("title", "Join my guild").put("url", "https://game.example/guild")
        .put("summary", "We raid at nine").toString()
    // The numbers are the target codes that the service's methods take. The names only label the
    // printed lines.
    for ((name, target) in listOf("WeChat" to 0, "QQ" to 1, "Weibo" to 2)) {
        service.isTargetInstalled(target) { print("share cn: $name installed", it) }
        val shares = listOf<Pair<String, (BridgeCallback<String>) -> Unit>>(
            "text, scene 1" to { service.shareTextWithTarget(target, 1, "Play with me", it) },
            "image" to { service.shareImageWithTarget(target, 0, image.path, it) },
            "web page" to { service.shareWebPageWithTarget(target, 0, page, it) },
        )
        for ((label, share) in shares) {
            // Weibo takes one share each 5 seconds.
            if (target == 2 && label != "text, scene 1") Thread.sleep(5000)
            var answer: String? = null
            share { answer = it }
            // The first wait ends on a direct answer or as soon as some activity has been started.
            // Peeking leaves that intent queued for the next line.
            settle(2000) { answer != null || shadowOf(this).peekNextStartedActivity() != null }
            // nextStartedActivity takes the intent off the queue. So each share's started activity
            // is handled once and is not seen again by the next share's wait.
            shadowOf(this).nextStartedActivity?.let { opened(it) }
            settle(1000) { answer != null }
            print("share cn: $name $label answered", answer)
        }
    }
}

/** The phone opens what a share started: the share bridge, or WeChat, which accepts and answers the game. */
private fun GameActivity.opened(intent: Intent) {
    // For the share bridge, setting the activity up is all this side does, and nothing is sent
    // back from here.
    if (intent.component?.className == XDShareBridgeActivity::class.java.name) {
        Robolectric.buildActivity(XDShareBridgeActivity::class.java, intent).setup()
        return
    }
    // The response carries the same transaction as the request, which is rebuilt from the started
    // intent's extras.
    val resp = SendMessageToWX.Resp().apply { transaction = SendMessageToWX.Req(intent.extras).transaction }
    // Reporting com.tencent.mm as its package makes the message go out as if WeChat had sent it.
    val weChat = object : ContextWrapper(this) {
        override fun getPackageName() = "com.tencent.mm"
    }
    // The send starts an activity in the game's package. The next step takes that intent from the
    // started-activity queue.
    MMessageActV2.send(weChat, MMessageActV2.Args().apply {
        targetPkgName = packageName
        content = "weixin://sendresp?appid=wx-example"
        bundle = Bundle().also { resp.toBundle(it) }
    })
    // The token extra marks the intent as a message reply before WXEntryActivity is set up with
    // it.
    val reply = shadowOf(this).nextStartedActivity.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    Robolectric.buildActivity(WXEntryActivity::class.java, reply).setup()
}

/*
 * Drives XDShareServiceImpl's share calls for targets 0, 1 and 2 (WeChat, QQ, Weibo) and records
 * the JSON string each BridgeCallback answer carries. In each flow the service makes the sharer
 * start an activity from game. The test then reads that intent and plays the other side: it opens
 * XDShareBridgeActivity, or sends a WeChat reply into WXEntryActivity. Whether an app counts as
 * installed depends on install(). The sharers are singletons, and setUp resets them together with
 * Tencent's and WBAPIFactory's recorded shares. For WeChat the second argument 1 means the
 * timeline, and for QQ it means Qzone.
 */
package com.xd.share.cn.unityBridge

import android.app.Activity
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.tds.common.bridge.BridgeCallback
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.tauth.Tencent
import com.xd.intl.common.entities.QQConfig
import com.xd.intl.common.entities.WeChatConfig
import com.xd.intl.common.entities.WeiBoConfig
import com.xd.intl.common.utils.XDConfigManager
import com.xd.share.cn.XDShare
import com.xd.share.cn.bridge.XDShareBridgeActivity
import com.xd.share.cn.impl.AbsShareData
import com.xd.share.cn.impl.QQShareImpl
import com.xd.share.cn.impl.WeChatShareImpl
import com.xd.share.cn.impl.WeiboShareImpl
import com.xd.share.cn.model.WebPageData
import com.xd.share.cn.wxapi.WXEntryActivity
import com.xd.testing.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class XDShareServiceImplTest {
    private val service = XDShareServiceImpl()
    /**
     * Tests compare this whole list, so both the order and the number of answers matter.
     */
    private val answers = mutableListOf<String>()
    private val answer = BridgeCallback<String> { answers.add(it) }
    private lateinit var game: Activity

    @Before
    fun setUp() {
        // The sharers are process-wide singletons: start each test from a fresh process's state.
        listOf(WeChatShareImpl.getInstance(), QQShareImpl.getInstance(), WeiboShareImpl.getInstance()).forEach {
            // Clearing hasInit makes each sharer initialise again from the configs set below. The
            // missing-config case at the end relies on this.
            AbsShareData::class.java.getDeclaredField("hasInit").apply { isAccessible = true }.setBoolean(it, false)
        }
        // Resetting the last share time keeps an earlier test's Weibo share from throttling this
        // test's first one.
        WeiboShareImpl::class.java.getDeclaredField("lastShareTimeStamp").apply { isAccessible = true }
            .setLong(WeiboShareImpl.getInstance(), 0)
        Tencent.resetQQAppInfoCache()
        // These lists record what the platforms were asked to share; clearing them lets single()
        // see only this test's share.
        Tencent.shares.clear()
        WBAPIFactory.shares.clear()
        // Every target gets an app id here. A test that needs a missing config sets it to null
        // afterwards.
        XDConfigManager.getInstance().apply {
            weChatConfig = WeChatConfig("wx-app")
            qqConfig = QQConfig("qq-app")
            weiBoConfig = WeiBoConfig("wb-app")
        }
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * The version is stored as application metadata under WeChat's open SDK key, where the WeChat
     * sharer reads it. Other apps get the default 0.
     */
    private fun install(pkg: String, wechatApi: Int = 0) {
        shadowOf(game.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", wechatApi) }
            }
        })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the bridge the sharer asked for, as the system would, and lets the platform answer. */
    private fun openBridge(): XDShareBridgeActivity {
        // nextStartedActivity removes the intent it returns, so each openBridge call needs one new
        // start from the sharer.
        val bridge = Robolectric.buildActivity(XDShareBridgeActivity::class.java, shadowOf(game).nextStartedActivity)
            .setup().get()
        idle()
        return bridge
    }

    /** The request the sharer sent to WeChat. */
    private fun sentToWeChat() = SendMessageToWX.Req(shadowOf(game).nextStartedActivity.extras)

    /** WeChat answers through the app's entry activity, the way the open SDK sends it. */
    private fun weChatReplies(transaction: String, errCode: Int, errStr: String? = null) {
        // The reply's transaction is what routes it to a pending share, so it must echo the one
        // from the request.
        val resp = SendMessageToWX.Resp().also { it.transaction = transaction; it.errCode = errCode; it.errStr = errStr }
        val args = MMessageActV2.Args().apply {
            targetPkgName = game.packageName
            // The app id in the reply URI matches the weChatConfig set in setUp.
            content = "weixin://sendresp?appid=wx-app"
            bundle = Bundle().also { resp.toBundle(it) }
        }
        // Wrapping game with WeChat's package name makes MMessageActV2 send the reply as if it
        // came from WeChat.
        val weChat = object : ContextWrapper(game) {
            override fun getPackageName() = "com.tencent.mm"
        }
        MMessageActV2.send(weChat, args)
        // The token extra marks the intent as a message reply before WXEntryActivity handles it.
        val reply = shadowOf(game).nextStartedActivity.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        Robolectric.buildActivity(WXEntryActivity::class.java, reply).setup()
    }

    /**
     * Builds the failure answer: the code, and the message prefixed with "error :".
     */
    private fun error(code: Int, msg: String) = "{\"error\":{\"code\":$code,\"errorMsg\":\"error :$msg\"}}"

    @Test
    fun weChatSharesAnImageFileThroughTheFileProviderAndHearsTheReply() {
        install("com.tencent.mm", 0x27000D00)
        // The 64 bytes, 0 through 63, only need to exist as a file in the cache directory.
        val image = File(game.cacheDir, "shot.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }

        service.shareImageWithTarget(0, 0, image.path, answer)
        val req = sentToWeChat()
        // The cache path is handed to WeChat as a content URI, through the fileprovider authority
        // under "cache".
        assertEquals(
            "content://com.xd.intl.common.fileprovider/cache/shot.png",
            (req.message.mediaObject as WXImageObject).imagePath
        )
        weChatReplies(req.transaction, BaseResp.ErrCode.ERR_OK)

        assertEquals(listOf("{\"success\":true}"), answers)
    }

    @Test
    fun weChatRepliesReachTheShareOfTheirTransactionOnce() {
        install("com.tencent.mm", 0x27000D00)
        service.shareTextWithTarget(0, 0, "first", BridgeCallback<String> { answers.add("first $it") })
        val first = sentToWeChat().transaction
        // Keeps the two shares apart in time, because the test needs their transactions to differ.
        Thread.sleep(5)
        service.shareTextWithTarget(0, 0, "second", BridgeCallback<String> { answers.add("second $it") })
        val second = sentToWeChat().transaction

        // Replying out of order checks that routing follows the transaction: a cancel answers
        // success false, and the failure becomes a -4 error with "denied".
        weChatReplies(second, BaseResp.ErrCode.ERR_USER_CANCEL)
        weChatReplies(first, BaseResp.ErrCode.ERR_SENT_FAILED, "denied")
        // A second reply for the same transaction, and a reply for an unknown one, must add
        // nothing, so answers stays at two.
        weChatReplies(first, BaseResp.ErrCode.ERR_OK)
        weChatReplies("unknown", BaseResp.ErrCode.ERR_OK)

        assertEquals(listOf("second {\"success\":false}", "first " + error(-4, "denied")), answers)
    }

    @Test
    fun weChatTimelineNeedsANewEnoughWeChat() {
        // The timeline check reads the installed version number. With this version the share fails
        // with -4 and starts no activity.
        install("com.tencent.mm", 0x21020000)
        service.shareTextWithTarget(0, 1, "to moments", answer)

        assertEquals(listOf(error(-4, "current wechat version not support share to timeline")), answers)
        assertEquals(null, shadowOf(game).nextStartedActivity)
    }

    @Test
    fun qqSharesImageBytesFromACacheFileAndDeletesIt() {
        install(Tencent.QQ_PACKAGE)
        // This is the first success in the expected answers; the share's own success is the
        // second.
        service.isTargetInstalled(1, answer)
        service.shareImageDataWithTarget(1, 0, Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.DEFAULT), answer)
        // The bridge start shows up only after the share has been handled, so the test polls for
        // it instead of reading at once.
        awaitUntil { shadowOf(game).peekNextStartedActivity() != null }
        val bridge = openBridge()

        val (method, params) = Tencent.shares.single()
        assertEquals("shareToQQ", method)
        // The image bytes were written to a local file for QQ, and after the share that file no
        // longer exists.
        assertFalse(File(params.getString("imageLocalUrl")!!).exists())
        assertTrue(bridge.isFinishing)
        assertEquals(listOf("{\"success\":true}", "{\"success\":true}"), answers)
    }

    @Test
    fun qqTakesNoPlainTextToAChatAndAnswersACancelledQzoneShare() {
        install(Tencent.QQ_PACKAGE)
        // QQ scene 0 with plain text is refused at once with -4 "unSupport behavior", and no
        // activity is started.
        service.shareTextWithTarget(1, 0, "hi", answer)
        assertEquals(null, shadowOf(game).nextStartedActivity)

        // QQ is set to answer the next share with a cancel, which the bridge reports as success
        // false.
        Tencent.nextAnswer = Tencent.CANCEL
        service.shareTextWithTarget(1, 1, "hi", answer)
        openBridge()

        assertEquals("publishToQzone", Tencent.shares.single().first)
        assertEquals(listOf(error(-4, "unSupport behavior"), "{\"success\":false}"), answers)
    }

    @Test
    fun weiboSharesAWebPageAsTextAndThrottlesTheNextShare() {
        install(WBAPIFactory.WEIBO_PACKAGE)
        // Weibo gets the web page as text: the title, summary and URL joined by newlines.
        service.shareWebPageWithTarget(2, 0, "{\"title\":\"T\",\"url\":\"https://example.com\",\"summary\":\"S\"}", answer)
        openBridge()
        // This share comes right after the first one and is refused with the throttle error, so
        // Weibo records only one share.
        service.shareTextWithTarget(2, 0, "again", answer)

        assertEquals("T\nS\nhttps://example.com", WBAPIFactory.shares.single()!!.textObject!!.text)
        assertEquals(listOf("{\"success\":true}", error(-4, "分享过于频繁，两次间隔最少 5 秒")), answers)
    }

    @Test
    fun weiboSharesAWebPageWithoutATitle() {
        install(WBAPIFactory.WEIBO_PACKAGE)
        val page = WebPageData().apply { url = "https://example.com"; summary = "S" }
        // When the title is missing, its line is left out of the text. This goes through the
        // public XDShare entry with a null callback.
        XDShare.shareWebPage(2, 0, page, null)
        openBridge()
        assertEquals("S\nhttps://example.com", WBAPIFactory.shares.single()!!.textObject!!.text)
    }

    @Test
    fun sharesFailWhenTheAppIsMissingTheConfigIsMissingOrTheTargetIsUnknown() {
        // No app is installed, so each target answers false to the install check and -3 to the
        // share.
        for (target in 0..2) {
            service.isTargetInstalled(target, answer)
            service.shareTextWithTarget(target, 1, "hi", answer)
        }
        // With a null QQ config and hasInit cleared, QQ cannot initialise and answers -2.
        XDConfigManager.getInstance().qqConfig = null
        AbsShareData::class.java.getDeclaredField("hasInit").apply { isAccessible = true }
            .setBoolean(QQShareImpl.getInstance(), false)
        service.shareTextWithTarget(1, 1, "hi", answer)
        // Target 5 matches no sharer and fails with -1.
        service.shareTextWithTarget(5, 0, "hi", answer)

        val notInstalled = "{\"success\":false}"
        assertEquals(
            listOf(
                notInstalled, error(-3, "WeChat not installed"),
                notInstalled, error(-3, "qq client not installed"),
                notInstalled, error(-3, "weibo not installed"),
                error(-2, "please call target init first"), error(-1, "unknown share target 5")
            ), answers
        )
    }
}

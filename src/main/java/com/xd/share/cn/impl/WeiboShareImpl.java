/*
 * Shares images, text and web pages to Weibo through one lazily created instance. init registers
 * the app with the Weibo SDK and must run first, since every handler uses the wbApi and context it
 * sets. Each handler checks that Weibo is installed and that 5000 ms have passed since the last
 * hand-off. It then builds a WeiboMultiMessage, stores the caller's callback and starts
 * XDShareBridgeActivity with the message. doRealShare passes the message to the SDK with the
 * bridge activity and records the time. The SDK result reaches onActivityResult and is routed to
 * onComplete, onCancel or onError, which clear the bridge, notify the stored callback and then
 * drop it.
 */
package com.xd.share.cn.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.xd.intl.common.entities.WeiBoConfig;
import com.xd.intl.common.utils.BitmapUtil;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.share.cn.bridge.XDShareBridgeActivity;
import com.xd.share.cn.callback.XDShareCallback;
import com.xd.share.cn.model.WebPageData;

public class WeiboShareImpl extends AbsShareData implements WbShareCallback {
    private IWBAPI wbApi;
    private XDShareCallback xdShareCallback;

    /**
     * Minimum gap in milliseconds between two hand-offs to the SDK, checked by checkShareTime.
     */
    private final long SHARE_FREQUENCY = 5000;
    /**
     * Time of the last hand-off in doRealShare; it starts at 0, so the first share always passes
     * the frequency check.
     */
    private long lastShareTimeStamp = 0;

    /**
     * Enum-holder singleton: the JVM creates INSTANCE, and with it the single WeiboShareImpl,
     * once, when the enum is first used.
     */
    enum Single {
        INSTANCE;
        WeiboShareImpl weiboShare = new WeiboShareImpl();
    }

    private WeiboShareImpl() {
    }

    public static WeiboShareImpl getInstance() {
        return Single.INSTANCE.weiboShare;
    }

    @Override
    public void init(Activity context, Object args) {
        // Once registration has succeeded, later calls return at once; after a failure hasInit
        // stays false, so init can run again.
        if (hasInit) {
            return;
        }
        this.context = context;
        // args must be a WeiBoConfig, or the cast throws ClassCastException.
        WeiBoConfig config = (WeiBoConfig) args;

        // Only the app id comes from the config; the two empty strings fill the remaining AuthInfo
        // arguments.
        AuthInfo authInfo = new AuthInfo(context, config.appId, "", "");
        wbApi = WBAPIFactory.createWBAPI(context);
        wbApi.registerApp(context, authInfo, new SdkListener() {
            @Override
            public void onInitSuccess() {
                // Registration reports back through this listener, so hasInit changes only once
                // the SDK answers.
                hasInit = true;
            }

            @Override
            public void onInitFailure(Exception e) {
                TDSLogger.i("XDShare weiboShare init weibo fail error: " + e.getMessage());
                hasInit = false;
            }
        });
    }

    @Override
    protected boolean isTargetInstalled() {
        return wbApi.isWBAppInstalled();
    }

    /**
     * Returns true when Weibo is installed; otherwise it reports code -3 to the callback, if there
     * is one, and returns false.
     */
    private boolean checkInstall(XDShareCallback callback) {
        if (wbApi.isWBAppInstalled()) {
            return true;
        } else {
            if (callback != null) {
                callback.onFail(-3, "weibo not installed");
            }
            return false;
        }
    }

    /**
     * Example: last hand-off at 10000, now 13000, elapsed 3000 < 5000, so it fails with -4. Only
     * doRealShare moves the stamp, so a rejected request does not restart the wait.
     */
    private boolean checkShareTime(XDShareCallback callback) {
        long elapsed = System.currentTimeMillis() - lastShareTimeStamp;
        if (elapsed >= SHARE_FREQUENCY) {
            return true;
        }
        if (callback != null) {
            callback.onFail(-4, "分享过于频繁，两次间隔最少 5 秒");
        }
        return false;
    }

    /**
     * The message and the target value 2 go as extras; the activity is started from the context
     * saved by init.
     */
    private void sendToBridge(WeiboMultiMessage message) {
        Intent intent = new Intent(context, XDShareBridgeActivity.class);
        intent.putExtra(XDShareBridgeActivity.PARAMS_PARAMS, message);
        intent.putExtra(XDShareBridgeActivity.PARAMS_TARGET, 2);

        context.startActivity(intent);
    }

    /**
     * Without a wbApi from init, it finishes the bridge activity if that is still alive and
     * reports -2 with an empty message. Otherwise it keeps the bridge so the result callbacks can
     * clear it.
     */
    public void doRealShare(Activity bridgeActivity, WeiboMultiMessage params) {
        if (wbApi == null) {
            if (bridgeActivity != null && !bridgeActivity.isDestroyed() && !bridgeActivity.isFinishing()) {
                bridgeActivity.finish();
            }
            if (xdShareCallback != null) {
                xdShareCallback.onFail(-2, "");
            }
            return;
        }
        this.bridgeActivity = bridgeActivity;
        wbApi.shareMessage(bridgeActivity, params, true);
        // The stamp is taken after the hand-off, so the 5 s gap counts from the actual share, not
        // from the request.
        lastShareTimeStamp = System.currentTimeMillis();
    }

    @Override
    protected void handleShareImage(int target, String imageUri, XDShareCallback callback) {
        if (!checkInstall(callback)) {
            return;
        }
        if (!checkShareTime(callback)) {
            return;
        }

        // getImagePath gives null when the URI cannot be turned into a path, which is reported as
        // -1.
        String filePath = getImagePath(imageUri);
        if (filePath == null) {
            if (callback != null) {
                callback.onFail(-1, "invalid imageUri");
            }
            return;
        }

        ImageObject imageObject = new ImageObject();

        //设置压缩后的图片数据
        Bitmap bitmap = BitmapUtil.compressBitmap(filePath, 500);
        imageObject.setImageData(bitmap);
        // The bitmap is recycled right after setImageData, so the message carries only what
        // setImageData stored from it; a null bitmap is skipped.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        WeiboMultiMessage message = new WeiboMultiMessage();
        message.imageObject = imageObject;
        // The callback is stored only after every check has passed, so a rejected request never
        // replaces the callback of a share still in flight.
        xdShareCallback = callback;
        sendToBridge(message);
    }

    @Override
    protected void handleShareImage(int target, byte[] imageData, XDShareCallback callback) {
        if (!checkInstall(callback)) {
            return;
        }

        if (!checkShareTime(callback)) {
            return;
        }

        // Null or empty bytes are rejected with -1 before any decoding.
        if (imageData == null || imageData.length == 0) {
            if (callback != null) {
                callback.onFail(-1, "invalid image bytes");
            }
            return;
        }

        ImageObject imageObject = new ImageObject();
        //设置压缩后的图片数据
        Bitmap bitmap = BitmapUtil.compressBitmap(imageData, 500);
        imageObject.setImageData(bitmap);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        WeiboMultiMessage message = new WeiboMultiMessage();
        message.imageObject = imageObject;
        xdShareCallback = callback;
        sendToBridge(message);
    }

    @Override
    protected void handleShareText(int target, String text, XDShareCallback callback) {
        if (!checkInstall(callback)) {
            return;
        }
        if (!checkShareTime(callback)) {
            return;
        }

        TextObject textObject = new TextObject();
        // The text goes through as given, with no check for null or empty.
        textObject.text = text;

        WeiboMultiMessage message = new WeiboMultiMessage();
        message.textObject = textObject;
        xdShareCallback = callback;
        sendToBridge(message);
    }

    @Override
    protected void handleShareWebPage(int target, WebPageData data, XDShareCallback callback) {
        if (!checkInstall(callback)) {
            return;
        }
        if (!checkShareTime(callback)) {
            return;
        }

        // Text is optional title, optional summary, then url, one per line. Title "A", an empty
        // summary and url "u" give "A\nu".
        StringBuilder sb = new StringBuilder(TextUtils.isEmpty(data.title) ? "" : data.title + "\n");
        if (!TextUtils.isEmpty(data.summary)) {
            sb.append(data.summary).append("\n");
        }
        sb.append(data.url);
        TextObject textObject = new TextObject();
        textObject.text = sb.toString();

        WeiboMultiMessage message = new WeiboMultiMessage();
        message.textObject = textObject;

        //设置缩略图
        if (data.thumbData != null && data.thumbData.length > 0) {
            ImageObject mediaObject = new ImageObject();
            Bitmap bitmap = BitmapUtil.compressBitmap(data.thumbData, 300);
            mediaObject.setImageData(bitmap);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            message.imageObject = mediaObject;
        } else if (data.thumbUri != null) {
            String filePath = getImagePath(data.thumbUri);
            if (filePath != null) {
                ImageObject mediaObject = new ImageObject();
                Bitmap bitmap = BitmapUtil.compressBitmap(filePath, 300);
                mediaObject.setImageData(bitmap);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                message.imageObject = mediaObject;
            }
        }
        xdShareCallback = callback;
        sendToBridge(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // doResultIntent reads the result from the intent and calls back onComplete, onCancel or
        // onError on this instance.
        wbApi.doResultIntent(data, this);
    }

    @Override
    public void onCancel() {
        // Each result clears the bridge, notifies, then nulls the callback, so a second result for
        // the same share reports nothing.
        clearBridge();
        if (xdShareCallback != null) {
            xdShareCallback.onCancel();
        }
        xdShareCallback = null;
    }

    @Override
    public void onComplete() {
        clearBridge();
        if (xdShareCallback != null) {
            xdShareCallback.onSuccess();
        }
        xdShareCallback = null;
    }

    @Override
    public void onError(UiError error) {
        clearBridge();
        if (xdShareCallback != null) {
            // SDK errors use -4, the same code as the frequency rejection; only errorMsg tells
            // them apart.
            xdShareCallback.onFail(-4, error.errorMessage);
        }
        xdShareCallback = null;
    }
}

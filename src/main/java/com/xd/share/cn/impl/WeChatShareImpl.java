/*
 * Shares images, text and web pages to WeChat through the open SDK's IWXAPI, either to the default
 * scene or, for target 1, to the timeline. Each handle method checks installation and timeline
 * support, builds a WXMediaMessage inside a SendMessageToWX.Req, stores the callback in
 * callbackMap under the request's transaction string and sends the request. The SDK response must
 * then be passed to handleCallback with that transaction to notify the caller. No bridge activity
 * is involved, and init must run first because wxapi is created there.
 */
package com.xd.share.cn.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xd.intl.common.entities.WeChatConfig;
import com.xd.intl.common.utils.BitmapUtil;
import com.xd.share.cn.callback.XDShareCallback;
import com.xd.share.cn.model.WebPageData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WeChatShareImpl extends AbsShareData {
  private IWXAPI wxapi;
  private final int MAX_THUMB_SIZE = 150;
  /**
   * Holds pending callbacks keyed by the request's transaction string. Entries are added when a
   * request is sent with a non-null callback and removed by handleCallback.
   */
  private Map<String, XDShareCallback> callbackMap = new HashMap<>();

  private WeChatShareImpl() {
  }

  /**
   * Only scene 1 (timeline) is version-checked. It needs a support API of at least
   * TIMELINE_SUPPORTED_SDK_INT, otherwise the share fails with -4.
   */
  private boolean checkSupport(int shareTarget, XDShareCallback callback) {
    if (shareTarget == 1) {
      if (wxapi.getWXAppSupportAPI() < Build.TIMELINE_SUPPORTED_SDK_INT) {
        if (callback != null) {
          callback.onFail(-4, "current wechat version not support share to timeline");
        }
        return false;
      }
    }
    return true;
  }

  public static WeChatShareImpl getInstance() {
    return Single.INSTANCE.weChatShare;
  }

  /**
   * Always returns true, so the choice in getFileUri depends on checkVersionValid alone.
   */
  public boolean checkAndroidNotBelowN() {
    return true;
  }

  /**
   * Compares the installed client's support API level against a fixed threshold; below it,
   * getFileUri falls back to a plain path.
   */
  public boolean checkVersionValid() {
    if (wxapi.getWXAppSupportAPI() >= 0x27000D00) {
      return true;
    }
    return false;
  }

  /**
   * When the client passes checkVersionValid, grants the client package read access and returns a
   * content URI string for the file; otherwise it returns the absolute path. A missing file gives
   * null. The authority must match a FileProvider declared as the package name plus
   * ".fileprovider", or getUriForFile throws.
   */
  public String getFileUri(Context context, File file) {
    if (file != null && file.exists()) {
      if (checkVersionValid() && checkAndroidNotBelowN()) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
      } else {
        return file.getAbsolutePath();
      }
    }
    return null;
  }

  /**
   * ERR_OK means success, ERR_USER_CANCEL means cancel, and anything else becomes
   * onFail(-4, errStr).
   * Unknown or empty transactions notify nobody. The entry is removed either way, so each
   * transaction notifies at most once.
   */
  public void handleCallback(String transaction, int errCode, String errStr) {
    if (TextUtils.isEmpty(transaction)) {
      return;
    }
    XDShareCallback callback = callbackMap.get(transaction);
    if (callback != null) {
      if (errCode == BaseResp.ErrCode.ERR_OK) {
        callback.onSuccess();
      } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
        callback.onCancel();
      } else {
        callback.onFail(-4, errStr);
      }
    }
    callbackMap.remove(transaction);
  }

  @Override
  protected void handleShareImage(int shareTarget, String imageUri, XDShareCallback callback) {

    if (!isAppInstalled(callback)) {
      return;
    }
    if (!checkSupport(shareTarget, callback)) {
      return;
    }
    imageUri = getImagePath(imageUri);
    if (imageUri == null) {
      if (callback != null) {
        callback.onFail(-1, "invalid imageUri");
      }
      return;
    }
    String imageFileUri = getFileUri(context, new File(imageUri));
    if (imageFileUri == null) {
      if (callback != null) {
        callback.onFail(-1, "invalid imageUri");
      }
      return;
    }

    WXImageObject imageObj = new WXImageObject();
    imageObj.setImagePath(imageFileUri);

    WXMediaMessage msg = new WXMediaMessage();
    msg.mediaObject = imageObj;
    try {
      // The thumbnail is built from the local path. A failure here is only logged, and the image
      // is sent without a thumb.
      msg.thumbData = BitmapUtil.bmpToByteArray(imageUri, true);
    } catch (Exception e) {
      e.printStackTrace();
    }

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    // The current time in milliseconds, as a string, is the key that handleCallback later uses to
    // find this callback.
    req.transaction = String.valueOf(System.currentTimeMillis());
    req.message = msg;
    // Without this line the request keeps the SDK's default scene; only target 1 selects the
    // timeline.
    if (shareTarget == 1) {
      // to timeline
      req.scene = SendMessageToWX.Req.WXSceneTimeline;
    }

    // A null callback is not stored, so the result of this request reaches nobody.
    if (callback != null) {
      callbackMap.put(req.transaction, callback);
    }
    wxapi.sendReq(req);
  }

  @Override
  protected void handleShareImage(int shareTarget, byte[] imageData, XDShareCallback callback) {
    if (!isAppInstalled(callback)) {
      return;
    }
    if (!checkSupport(shareTarget, callback)) {
      return;
    }
    if (imageData == null || imageData.length == 0) {
      if (callback != null) {
        callback.onFail(-1, "invalid imageData");
      }
      return;
    }
    // A null bitmap from compression is reported as invalid data, just like empty input.
    Bitmap bitmap = BitmapUtil.compressBitmap(imageData, 1000);
    if (bitmap == null) {
      if (callback != null) {
        callback.onFail(-1, "invalid imageData");
      }
      return;
    }

    WXImageObject imageObj = new WXImageObject(bitmap);

    WXMediaMessage msg = new WXMediaMessage();
    msg.mediaObject = imageObj;

    try {
      Bitmap thumbBitmap = BitmapUtil.getThumbBitmap(bitmap);
      if (thumbBitmap != null) {
        msg.thumbData = BitmapUtil.bmpToByteArray(thumbBitmap, true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Recycled only after the image object and thumbnail have been built from it.
    if (!bitmap.isRecycled()) {
      bitmap.recycle();
    }

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = String.valueOf(System.currentTimeMillis());
    req.message = msg;
    if (shareTarget == 1) {
      // to timeline
      req.scene = SendMessageToWX.Req.WXSceneTimeline;
    }

    if (callback != null) {
      callbackMap.put(req.transaction, callback);
    }
    wxapi.sendReq(req);
  }

  @Override
  protected void handleShareText(int shareTarget, String text, XDShareCallback callback) {
    if (!isAppInstalled(callback)) {
      return;
    }
    if (!checkSupport(shareTarget, callback)) {
      return;
    }
    // 初始化一个WXTextObject对象
    WXTextObject textObj = new WXTextObject();
    textObj.text = text;

    // 用WXTextObject对象初始化一个WXMediaMessage对象
    WXMediaMessage msg = new WXMediaMessage();
    msg.mediaObject = textObj;
    // The text also serves as the message description.
    msg.description = text;
    // 构造一个Req
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = String.valueOf(System.currentTimeMillis());
    req.message = msg;

    if (shareTarget == 1) {
      req.scene = SendMessageToWX.Req.WXSceneTimeline;
      // to timeline
    }

    if (callback != null) {
      callbackMap.put(req.transaction, callback);
    }
    wxapi.sendReq(req);
  }

  @Override
  protected void handleShareWebPage(int shareTarget, WebPageData webPageData, XDShareCallback callback) {
    if (!isAppInstalled(callback)) {
      return;
    }
    if (!checkSupport(shareTarget, callback)) {
      return;
    }
    WXMediaMessage mediaMessage = new WXMediaMessage();
    mediaMessage.title = webPageData.title;
    // Without a url, no web page object is attached, and the message goes out with only the title,
    // summary and thumb.
    if (!TextUtils.isEmpty(webPageData.url)) {
      WXWebpageObject webpageObj = new WXWebpageObject();
      webpageObj.webpageUrl = webPageData.url;
      mediaMessage.mediaObject = webpageObj;
    }
    mediaMessage.description = webPageData.summary;
    // 构造一个Req
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = String.valueOf(System.currentTimeMillis());

    if (shareTarget == 1) {
      // to time line
      req.scene = SendMessageToWX.Req.WXSceneTimeline;
    }
    // Raw thumb bytes take precedence over thumbUri, and each decoded thumb is set on the message
    // and then recycled. A thumbUri that does not resolve to a file is skipped, and the page is
    // still shared.
    if (webPageData.thumbData != null && webPageData.thumbData.length > 0) {
      Bitmap bitmap = BitmapUtil.getThumbBitmap(webPageData.thumbData);
      if (bitmap != null) {
        mediaMessage.setThumbImage(bitmap);
        if (!bitmap.isRecycled()) {
          bitmap.recycle();
        }
      }
    } else {
      String imageLocalUri = getImagePath(webPageData.thumbUri);
      if (!TextUtils.isEmpty(imageLocalUri)) {
        try {
          Bitmap bitmap = BitmapUtil.getThumbBitmap(imageLocalUri);
          if (bitmap != null) {
            mediaMessage.setThumbImage(bitmap);
            if (!bitmap.isRecycled()) {
              bitmap.recycle();
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    req.message = mediaMessage;
    if (callback != null) {
      callbackMap.put(req.transaction, callback);
    }
    wxapi.sendReq(req); //调用api接口，发送数据到微信
  }

  @Override
  public void init(Activity activity, Object data) {
    // The first init wins and later configs are ignored; data must be a WeChatConfig.
    if (hasInit) {
      return;
    }
    this.context = activity;
    WeChatConfig weChatConfig = (WeChatConfig) data;
    String appId = weChatConfig.appId;
    wxapi = WXAPIFactory.createWXAPI(activity, appId, false);
    wxapi.registerApp(appId);

    hasInit = true;
  }

  /**
   * Unlike isTargetInstalled, this reports -3 to the callback when the client is missing.
   */
  public boolean isAppInstalled(XDShareCallback callback) {
    if (wxapi.isWXAppInstalled()) {
      return true;
    } else {
      if (callback != null) {
        callback.onFail(-3, "WeChat not installed");
      }
      return false;
    }
  }

  @Override
  protected boolean isTargetInstalled() {
    return wxapi.isWXAppInstalled();
  }

  /**
   * Results arrive through handleCallback rather than through activity results, so nothing happens
   * here.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  enum Single {
    INSTANCE;
    WeChatShareImpl weChatShare = new WeChatShareImpl();
  }
}

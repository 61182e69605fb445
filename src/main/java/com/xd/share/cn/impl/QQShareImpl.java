/*
 * Shares images, text and web pages to QQ (scene 0) or to QZone (any other scene) through the
 * Tencent SDK. Each handle method rechecks installation, builds a request Bundle, stores the
 * caller's callback in xdShareCallback and starts XDShareBridgeActivity. The bridge's onCreate
 * calls back into doRealShare, which invokes the SDK with this object as IUiListener. The bridge
 * forwards its activity result to onActivityResult, and the SDK then calls onComplete, onCancel or
 * onError; each of these deletes any cached image, finishes the bridge, notifies the callback once
 * and clears it. init must run before any share, and one instance holds all of this state.
 */
package com.xd.share.cn.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.Callback;
import com.xd.intl.common.entities.QQConfig;
import com.xd.intl.common.utils.BitmapUtil;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.share.cn.bridge.XDShareBridgeActivity;
import com.xd.share.cn.callback.XDShareCallback;
import com.xd.share.cn.model.WebPageData;

import java.io.File;
import java.util.ArrayList;

public class QQShareImpl extends AbsShareData implements IUiListener {
  private Tencent tencent;
  private String clientId;
  /**
   * Holds the single pending callback. A new share overwrites it, and the listener methods fire it
   * once and then null it.
   */
  private XDShareCallback xdShareCallback;
  private boolean isAppInstall = false;
  /**
   * Path of a temporary file written from raw image bytes; clearCache deletes it when the share
   * ends.
   */
  private String currentCacheImagePath = null;

  private QQShareImpl() {
  }

  private boolean checkInstall(XDShareCallback callback) {
    if (!isAppInstall) {
      if (callback != null) {
        callback.onFail(-3, "qq client not installed");
      }
      return false;
    }
    return true;
  }

  /**
   * Runs on every QQ result. It deletes the cached image file if one was written and then finishes
   * the bridge activity. A delete that throws is only logged, and in that case the path is left
   * set.
   */
  private void clearCache() {
    try {
      if (currentCacheImagePath != null) {
        File file = new File(currentCacheImagePath);
        file.delete();
        currentCacheImagePath = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    clearBridge();
  }

  public static QQShareImpl getInstance() {
    return Single.INSTANCE.qqShare;
  }

  /**
   * Clears the SDK's cached app info before rechecking, so a client installed or removed after
   * init is seen at share time.
   */
  private void resetInstallCache() {
    Tencent.resetQQAppInfoCache();
    isAppInstall = tencent.isQQInstalled(context);
  }

  /**
   * Target 1 makes the bridge call doRealShare, and the scene and type are passed through so it
   * can pick the SDK method.
   */
  private void sendToBridge(Bundle bundle, int shareTarget, int type) {
    Intent intent = new Intent(context, XDShareBridgeActivity.class);
    intent.putExtra(XDShareBridgeActivity.PARAMS_BUNDLE, bundle);
    intent.putExtra(XDShareBridgeActivity.PARAMS_SCENE, shareTarget);
    intent.putExtra(XDShareBridgeActivity.PARAMS_TARGET, 1);
    intent.putExtra(XDShareBridgeActivity.PARAMS_TYPE, type);
    context.startActivity(intent);
  }

  /**
   * Called from the bridge's onCreate with the bridge itself as the activity. Scene 0 shares to
   * QQ. Any other scene goes to QZone, where image and text use publishToQzone and web pages use
   * shareToQzone. Without init, the bridge is finished and -2 is reported.
   */
  public void doRealShare(Activity activity, int shareTarget, Bundle bundle, int type) {
    if (tencent == null) {
      if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
        activity.finish();
      }
      if (xdShareCallback != null) {
        xdShareCallback.onFail(-2, "");
      }
      return;
    }
    // Stored so that clearCache can finish the bridge when a listener method fires.
    bridgeActivity = activity;
    if (shareTarget == 0) {
      tencent.shareToQQ(activity, bundle, this);
    } else {
      if (type == AbsShareData.SHARE_TYPE_IMAGE || type == AbsShareData.SHARE_TYPE_TEXT) {
        tencent.publishToQzone(activity, bundle, this);
      } else {
        tencent.shareToQzone(activity, bundle, this);
      }
    }
  }

  @Override
  protected void handleShareImage(int shareTarget, String imageUri, XDShareCallback callback) {
    resetInstallCache();

    if (!checkInstall(callback)) {
      return;
    }
    imageUri = getImagePath(imageUri);
    if (imageUri == null) {
      if (callback != null) {
        callback.onFail(-1, "invalid imageUri");
      }
      return;
    }
    Bundle bundle = new Bundle();
    // Scene 0 takes a single local path, while other scenes take a list of paths, here holding one
    // entry.
    if (shareTarget == 0) {
      bundle.putInt("req_type", 5);
      bundle.putString("imageLocalUrl", imageUri);
    } else {
      bundle.putInt("req_type", 3);
      ArrayList<String> imageUrls = new ArrayList<>();
      imageUrls.add(imageUri);
      bundle.putStringArrayList("imageUrl", imageUrls);
    }
    this.xdShareCallback = callback;
    sendToBridge(bundle, shareTarget, SHARE_TYPE_IMAGE);
  }

  @Override
  protected void handleShareImage(int shareTarget, byte[] imageData, final XDShareCallback callback) {
    BitmapUtil.saveImageDataInCache(context, imageData, new Callback<String>() {
      @Override
      public void onCallback(String imagePath, XDGError error) {
        if (TextUtils.isEmpty(imagePath)) {
          if (callback != null) {
            callback.onFail(-1, " imageData parse fail : " + ((error == null) ? "" : error.getMessage()));
          }
        } else {
          currentCacheImagePath = imagePath;
          handleShareImage(shareTarget, imagePath, callback);
        }
      }
    });
  }

  @Override
  protected void handleShareText(int shareTarget, String text, XDShareCallback callback) {
    resetInstallCache();

    if (!checkInstall(callback)) {
      return;
    }
    Bundle bundle = new Bundle();
    // Plain text is refused for scene 0 with -4; in this method only the QZone path carries text,
    // sent as the summary.
    if (shareTarget == 0) {
      if (callback != null) {
        callback.onFail(-4, "unSupport behavior");
      }
      return;
    }
    bundle.putInt("req_type", 3);
    bundle.putString("summary", text);

    this.xdShareCallback = callback;
    sendToBridge(bundle, shareTarget, SHARE_TYPE_TEXT);
  }

  @Override
  protected void handleShareWebPage(final int shareTarget, WebPageData webPageData, final XDShareCallback callback) {
    resetInstallCache();

    if (!checkInstall(callback)) {
      return;
    }
    final Bundle params = new Bundle();
    // Replaces the caller's thumbUri with the resolved local path, or with null when the file is
    // missing. A bad thumb therefore drops the image instead of failing the share.
    webPageData.thumbUri = getImagePath(webPageData.thumbUri);
    if (shareTarget == 0) {
      params.putInt("req_type", 1);
      params.putString("title", webPageData.title);
      params.putString("summary", webPageData.summary);
      params.putString("targetUrl", webPageData.url);

      // Raw thumbnail bytes take precedence over thumbUri. The bundle is completed and sent inside
      // the save callback, and the early return keeps the send at the end of the method from
      // running a second time. A failed save still shares, just without an image.
      if (webPageData.thumbData != null && webPageData.thumbData.length > 0) {
        BitmapUtil.saveImageDataInCache(context, webPageData.thumbData, new Callback<String>() {
          @Override
          public void onCallback(String imagePath, XDGError error) {
            if (!TextUtils.isEmpty(imagePath)) {
              currentCacheImagePath = imagePath;
              params.putString("imageUrl", imagePath);
            }
            xdShareCallback = callback;
            sendToBridge(params, shareTarget, SHARE_TYPE_WEB_PAGE);
          }
        });
        return;
      }

      if (webPageData.thumbUri != null) {
        params.putString("imageUrl", webPageData.thumbUri);
      }
    } else {
      // Non-zero scenes send the same fields, but imageUrl goes as a one-element list.
      params.putInt("req_type", 1);
      params.putString("title", webPageData.title);
      params.putString("summary", webPageData.summary);
      params.putString("targetUrl", webPageData.url);
      if (webPageData.thumbData != null && webPageData.thumbData.length > 0) {
        BitmapUtil.saveImageDataInCache(context, webPageData.thumbData, new Callback<String>() {
          @Override
          public void onCallback(String imagePath, XDGError error) {
            if (!TextUtils.isEmpty(imagePath)) {
              currentCacheImagePath = imagePath;
              ArrayList<String> imageList = new ArrayList<>();
              imageList.add(imagePath);
              params.putStringArrayList("imageUrl", imageList);
            }
            xdShareCallback = callback;
            sendToBridge(params, shareTarget, SHARE_TYPE_WEB_PAGE);
          }
        });
        return;
      }

      if (webPageData.thumbUri != null) {
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(webPageData.thumbUri);
        params.putStringArrayList("imageUrl", imageUrls);
      }
    }

    xdShareCallback = callback;
    sendToBridge(params, shareTarget, SHARE_TYPE_WEB_PAGE);
  }

  @Override
  public void init(Activity activity, Object data) {
    // Only the first init takes effect; later calls with another config are ignored.
    if (hasInit) {
      return;
    }
    this.context = activity;
    // data must be a QQConfig; any other type throws ClassCastException here.
    QQConfig qqConfig = (QQConfig) data;
    clientId = qqConfig.appId;
    Tencent.setIsPermissionGranted(true);
    // The file provider authority is the package name plus ".fileprovider", the same authority
    // that WeChatShareImpl uses for its content URIs.
    tencent = Tencent.createInstance(clientId, activity.getApplicationContext(), activity.getPackageName() + ".fileprovider");
    isAppInstall = tencent.isQQInstalled(activity);
    hasInit = true;
  }

  @Override
  protected boolean isTargetInstalled() {
    return isAppInstall;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Reached from the bridge's onActivityResult. The SDK decodes the result and calls back into
    // this object's listener methods.
    Tencent.onActivityResultData(requestCode, resultCode, data, this);
  }

  @Override
  public void onCancel() {
    clearCache();
    if (xdShareCallback != null) {
      xdShareCallback.onCancel();
    }
    xdShareCallback = null;
    TDSLogger.i("XDShare share cancel");
  }

  @Override
  public void onComplete(Object o) {
    clearCache();
    if (xdShareCallback != null) {
      xdShareCallback.onSuccess();
    }
    xdShareCallback = null;
    TDSLogger.d("XDShare share success");
  }

  @Override
  public void onError(UiError uiError) {
    clearCache();
    if (xdShareCallback != null) {
      xdShareCallback.onFail(-4, uiError.errorMessage);
    }
    xdShareCallback = null;
    TDSLogger.d("XDShare share error msg = " + uiError.errorMessage + " detail = " + uiError.errorDetail);
  }

  /**
   * Warnings are only logged and end nothing: the pending callback, the cached file and the bridge
   * all stay as they are.
   */
  @Override
  public void onWarning(int code) {
    TDSLogger.i("XDShare share warning code = " + code);
  }

  /**
   * Enum holder whose single instance is created on the first getInstance call.
   */
  enum Single {
    INSTANCE;
    QQShareImpl qqShare = new QQShareImpl();
  }
}

/*
 * Base for the per-platform share implementations. Each public share method first checks hasInit
 * and reports -2 through the callback when init has not run; only then does it call the matching
 * protected handle method that a subclass supplies. Subclasses set context and hasInit in init.
 * context is used for path resolution, and bridgeActivity holds the activity that carries an
 * in-flight share so that clearBridge can finish it.
 */
package com.xd.share.cn.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.xd.intl.common.utils.FileUtils;
import com.xd.share.cn.callback.XDShareCallback;
import com.xd.share.cn.model.WebPageData;

import java.io.File;

public abstract class AbsShareData {
  public static final int SHARE_TYPE_IMAGE = 1;
  public static final int SHARE_TYPE_TEXT = 2;
  public static final int SHARE_TYPE_WEB_PAGE = 3;
  protected Activity bridgeActivity;
  /**
   * Set by subclasses at the end of init; checkTargetInstalled and all four public share methods
   * refuse to proceed while it is false.
   */
  protected boolean hasInit = false;
  protected Activity context;

  public AbsShareData() {
  }

  private boolean checkInit(XDShareCallback callback) {
    if (!hasInit) {
      if (callback != null) {
        callback.onFail(-2, "please call target init first");
      }
      return false;
    }
    return true;
  }

  /**
   * Before init this returns false rather than reporting, since there is no callback to tell.
   */
  public boolean checkTargetInstalled() {
    if (!checkInit(null)) {
      return false;
    }
    return isTargetInstalled();
  }

  /**
   * Only finishes and releases the bridge while it is still alive; a destroyed bridge keeps its
   * reference here.
   */
  protected void clearBridge() {
    if (bridgeActivity != null && !bridgeActivity.isDestroyed()) {
      bridgeActivity.finish();
      bridgeActivity = null;
    }
  }

  /**
   * Resolves an image reference to the path of an existing local file, or to null. The string is
   * parsed as a Uri and mapped through FileUtils.getMatchedPath. When that yields null, the raw
   * string is tried as a file path, so "/sdcard/a.png" still resolves if the file exists. Empty
   * input or a missing file gives null, which the image share methods report as -1.
   */
  protected String getImagePath(String imageUri) {
    if (TextUtils.isEmpty(imageUri)) {
      return null;
    }

    Uri uri = Uri.parse(imageUri);
    String path = FileUtils.getMatchedPath(context, uri);
    if (path == null) {
      path = imageUri;
    }
    File file = new File(path);
    if (!file.exists()) {
      return null;
    }

    return path;
  }

  protected abstract void handleShareImage(int shareTarget, String imageUri, XDShareCallback callback);

  protected abstract void handleShareImage(int shareTarget, byte[] imageData, XDShareCallback callback);

  protected abstract void handleShareText(int shareTarget, String text, XDShareCallback callback);

  protected abstract void handleShareWebPage(int shareTarget, WebPageData webPageData, XDShareCallback callback);

  public abstract void init(Activity activity, Object config);

  protected abstract boolean isTargetInstalled();

  public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

  public void shareImage(int shareTarget, String imageUri, XDShareCallback callback) {
    if (!checkInit(callback)) {
      return;
    }

    handleShareImage(shareTarget, imageUri, callback);
  }

  public void shareImage(int shareTarget, byte[] imageData, XDShareCallback callback) {
    if (!checkInit(callback)) {
      return;
    }

    handleShareImage(shareTarget, imageData, callback);
  }

  public void shareText(int shareTarget, String text, XDShareCallback callback) {
    if (!checkInit(callback)) {
      return;
    }

    handleShareText(shareTarget, text, callback);
  }

  public void shareWebPage(int shareTarget, WebPageData webPageData, XDShareCallback callback) {
    if (!checkInit(callback)) {
      return;
    }

    handleShareWebPage(shareTarget, webPageData, callback);
  }
}

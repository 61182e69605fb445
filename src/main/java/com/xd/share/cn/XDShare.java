package com.xd.share.cn;

import android.app.Activity;

import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.share.cn.callback.XDShareCallback;
import com.xd.share.cn.impl.AbsShareData;
import com.xd.share.cn.impl.QQShareImpl;
import com.xd.share.cn.impl.WeChatShareImpl;
import com.xd.share.cn.impl.WeiboShareImpl;
import com.xd.share.cn.model.WebPageData;

/**
 * China sharing. Targets: 0 WeChat, 1 QQ, 2 Weibo; the scene picks where within the target (for
 * WeChat and QQ, 0 a chat and 1 the timeline or Qzone).
 */
public class XDShare {

  private XDShare() {
  }

  /**
   * The target's sharer, init()ed with the activity in front and its config from XDConfigManager;
   * each sharer ignores init once it has succeeded, so it is set up once, before its first use.
   * Without a config or an activity it stays uninitialized and its shares fail with -2. Null for
   * an unknown target.
   */
  private static AbsShareData sharer(int target) {
    XDConfigManager configs = XDConfigManager.getInstance();
    AbsShareData sharer;
    Object config;
    if (target == 0) {
      sharer = WeChatShareImpl.getInstance();
      config = configs.getWeChatConfig();
    } else if (target == 1) {
      sharer = QQShareImpl.getInstance();
      config = configs.getQqConfig();
    } else if (target == 2) {
      sharer = WeiboShareImpl.getInstance();
      config = configs.getWeiBoConfig();
    } else {
      return null;
    }
    Activity activity = LifeUtil.getTopActivity();
    if (config != null && activity != null) {
      sharer.init(activity, config);
    }
    return sharer;
  }

  /** The target's sharer; for an unknown target the callback gets -1 and this gives null. */
  private static AbsShareData sharer(int target, XDShareCallback callback) {
    AbsShareData sharer = sharer(target);
    if (sharer == null && callback != null) {
      callback.onFail(-1, "unknown share target " + target);
    }
    return sharer;
  }

  public static boolean isTargetInstalled(int target) {
    AbsShareData sharer = sharer(target);
    return sharer != null && sharer.checkTargetInstalled();
  }

  public static void shareImage(int target, int scene, byte[] imageData, XDShareCallback callback) {
    AbsShareData sharer = sharer(target, callback);
    if (sharer != null) {
      sharer.shareImage(scene, imageData, callback);
    }
  }

  public static void shareImage(int target, int scene, String imageUri, XDShareCallback callback) {
    AbsShareData sharer = sharer(target, callback);
    if (sharer != null) {
      sharer.shareImage(scene, imageUri, callback);
    }
  }

  public static void shareText(int target, int scene, String text, XDShareCallback callback) {
    AbsShareData sharer = sharer(target, callback);
    if (sharer != null) {
      sharer.shareText(scene, text, callback);
    }
  }

  /** A null page (the bridge's answer to a config without title or url) fails with -1. */
  public static void shareWebPage(int target, int scene, WebPageData webPageData, XDShareCallback callback) {
    AbsShareData sharer = sharer(target, callback);
    if (sharer == null) {
      return;
    }
    if (webPageData == null) {
      if (callback != null) {
        callback.onFail(-1, "invalid web page");
      }
      return;
    }
    sharer.shareWebPage(scene, webPageData, callback);
  }
}

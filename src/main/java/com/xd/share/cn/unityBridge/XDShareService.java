package com.xd.share.cn.unityBridge;

import com.tds.common.bridge.BridgeCallback;

/**
 * What the Unity bridge calls for China sharing. Targets: 0 WeChat, 1 QQ, 2 Weibo. Each answer is
 * one JSON string through the callback.
 */
public interface XDShareService {
  void isTargetInstalled(int target, BridgeCallback callback);

  void shareImageDataWithTarget(int target, int scene, String base64ImageData, BridgeCallback callback);

  void shareImageWithTarget(int target, int scene, String imageUri, BridgeCallback callback);

  void shareTextWithTarget(int target, int scene, String text, BridgeCallback callback);

  void shareWebPageWithTarget(int target, int scene, String jsonConfig, BridgeCallback callback);
}

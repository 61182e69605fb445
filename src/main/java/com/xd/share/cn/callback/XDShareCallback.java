package com.xd.share.cn.callback;

/**
 * Outcome of one share: onSuccess, onCancel, or onFail with a code (-1 bad input, -2 not
 * initialized, -3 not installed, -4 refused) and a message.
 */
public interface XDShareCallback {
  void onSuccess();

  void onCancel();

  void onFail(int code, String errorMsg);
}

package com.xd.share.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.FileUtils;
import com.xd.intl.common.utils.SimpleLocalBroadcastManager;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.share.callback.XDGShareCallback;
import com.xd.share.model.IShareTask;
import com.xd.share.model.ShareFragment;
import com.xd.share.model.ShareHolder;
import com.xd.share.model.ShareTask;

import java.util.Map;

public class LineShareTaskImpl implements IShareTask {
    /**
     * Name of the local broadcast channel that carries LINE results to the receiver registered in
     * share.
     */
    public static final String LINE_SHARE_BROADCAST = "line_share_broadcast";
    /**
     * Action values the receiver checks: 0 counts as success, and any other value, including 1,
     * counts as failure.
     */
    public static final int LINE_SHARE_SUCCESS = 0;
    public static final int LINE_SHARE_FAIL = 1;
    private ShareFragment shareFragment;
    private XDGShareCallback xdgShareCallback;

    public LineShareTaskImpl(ShareFragment shareFragment, XDGShareCallback xdgShareCallback) {
        this.shareFragment = shareFragment;
        this.xdgShareCallback = xdgShareCallback;
    }

    /**
     * Left empty: LINE results come through the broadcast receiver, not through activity results.
     */
    @Override
    public void onActivityResult(int req, int resp, Intent dat) {
    }

    @Override
    public void release() {
        SimpleLocalBroadcastManager.getBroadCastManager(LINE_SHARE_BROADCAST).unRegisterReceiver();
    }

    /**
     * 获取给 LINE 分享的图片路径
     *
     * @param activity 分享父 Activity
     * @param uri      待分享图片的 uri
     * @return 图片路径
     */
    private String createLINEShareImage(Activity activity, Uri uri) {
        // A null URI is logged and gives null.
        if (uri == null) {
            TDSLogger.w("your share uri is null.");
            return null;
        }
        String filePath = FileUtils.getMatchedPath(activity, uri);
        if (filePath != null) {
            return filePath;
        }

        return uri.getPath();
    }

    @Override
    public void share(ShareTask task) {
        final Activity activity = shareFragment.getActivity();
        // When the activity is gone, it returns before registering the receiver and with no
        // callback.
        if (!ActivityUtils.isActivityAlive(activity)) {
            return;
        }
        SimpleLocalBroadcastManager.BroadcastReceiver receiver = new SimpleLocalBroadcastManager.BroadcastReceiver() {
            @Override
            public void onReceive(int action, Map<String, Object> args) {
                if (xdgShareCallback != null) {
                    if (action == LINE_SHARE_SUCCESS) {
                        xdgShareCallback.shareSuccess();
                    } else {
                        xdgShareCallback.shareFailed("");
                    }
                }
                SimpleLocalBroadcastManager.getBroadCastManager(LINE_SHARE_BROADCAST).unRegisterReceiver();
            }
        };
        // The receiver is registered before LINE is launched, so a result broadcast cannot arrive
        // before it is listening.
        SimpleLocalBroadcastManager.getBroadCastManager(LINE_SHARE_BROADCAST).registerReceiver(receiver);
        try {
            final ShareHolder holder = task.holder();
            try {
                if (holder.getShareType() == 3 ||
                        holder.getShareType() == 1) {
                    StringBuilder sb = new StringBuilder();
                    String message = holder.getMessage();
                    if (!TextUtils.isEmpty(message)) {
                        sb.append(message);
                    }
                    String linkString = holder.getLinkUrlString();
                    if (!TextUtils.isEmpty(linkString)) {
                        if (sb.length() > 0) {
                            sb.append(' ');
                        }
                        sb.append(linkString);
                    }
                    Uri uri = Uri.parse("line://msg/text/" + sb);
                    // Request code 0 is used, but onActivityResult ignores the result.
                    activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), 0);
                    if (xdgShareCallback != null) {
                        xdgShareCallback.shareSuccess();
                    }
                } else if (holder.getShareType() == 4) {
                    Uri imgUri = holder.getImageUri();
                    if (imgUri == null) {
                        // Thrown so the catch below reports it as "LINE share failed: share image
                        // uri is null.".
                        throw new IllegalArgumentException("share image uri is null.");
                    }
                    String shareImgUri = "line://msg/image" + createLINEShareImage(activity, imgUri);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shareImgUri)));
                    if (xdgShareCallback != null) {
                        xdgShareCallback.shareSuccess();
                    }
                } else {
                    throw new IllegalArgumentException("Unsupported share type: " + holder.getShareType());
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                if (xdgShareCallback != null) {
                    xdgShareCallback.shareFailed("LINE share failed: " + e1.getMessage());
                }
            }
        } catch (Exception e2) {
            TDSLogger.e(e2.getMessage());
            if (xdgShareCallback != null) {
                xdgShareCallback.shareFailed(e2.getMessage());
            }
        }
    }

}

/*
 * Shares ShareHolder content through a Facebook ShareDialog attached to a ShareFragment. The
 * constructor creates the CallbackManager at once but creates and registers the dialog in a posted
 * Runnable, which maps the dialog's cancel, error and success to the XDGShareCallback. share picks
 * the content by share type: 3 is a link with quote, 1 a bare link, 4 one image from a URI, 2 a
 * list of bitmaps; any other type is reported as failed. Dialog results arrive only when
 * onActivityResult passes them to the CallbackManager. release drops both objects, after which
 * results and shows are ignored.
 */
package com.xd.share.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.xd.intl.common.utils.FileUtils;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.share.callback.XDGShareCallback;
import com.xd.share.model.IShareTask;
import com.xd.share.model.ShareFragment;
import com.xd.share.model.ShareHolder;
import com.xd.share.model.ShareTask;

import java.util.ArrayList;
import java.util.List;

public class FacebookShareTaskImpl implements IShareTask {

    private CallbackManager mCallbackManager = null;
    private ShareDialog mShareDialog;
    private XDGShareCallback shareCallback;

    public FacebookShareTaskImpl(final ShareFragment shareFragment, XDGShareCallback callback) {
        this.shareCallback = callback;
        mCallbackManager = CallbackManager.Factory.create();
        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // Looper thread. The dialog exists only after the posted message runs; until then show
        // does nothing.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mShareDialog = new ShareDialog(shareFragment);
                mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onCancel() {
                        if (shareCallback != null) {
                            shareCallback.shareCancel();
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // The log line carries a prefix, but the callback gets the raw exception
                        // message.
                        String errorMsg = "facebook share error: " + error.getMessage();
                        TDSLogger.e(errorMsg);
                        if (shareCallback != null) {
                            shareCallback.shareFailed(error.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(Sharer.Result result) {
                        if (shareCallback != null) {
                            shareCallback.shareSuccess();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void release() {
        // After this, onActivityResult and show find null and do nothing.
        mCallbackManager = null;
        mShareDialog = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void show(ShareContent shareContent) {
        // With no dialog, nothing is shown and no callback fires.
        if (mShareDialog != null) {
            // AUTOMATIC lets the Facebook SDK choose how the dialog is presented.
            mShareDialog.show(shareContent, ShareDialog.Mode.AUTOMATIC);
        }
    }

    @Override
    public void share(ShareTask task) {
        ShareHolder shareHolder = task.holder();
        switch (shareHolder.getShareType()) {
            case 3: {
                // Type 3 sends the holder's message as the quote, together with the link.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(shareHolder.getMessage())
                        .setContentUrl(Uri.parse(shareHolder.getLinkUrlString()))
                        .build();
                show(content);
                break;
            }
            case 1: {
                // Type 1 sends only the link, with no quote.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(shareHolder.getLinkUrlString()))
                        .build();
                show(content);
                break;
            }
            case 4: {
                Uri uri = shareHolder.getImageUri();

                // A missing URI is reported and the method returns before building any content.
                if (uri == null) {
                    if (shareCallback != null) {
                        shareCallback.shareFailed("facebook share error, imageUri is null.");
                    }
                    return;
                }
                SharePhotoContent photoContent = null;
                //非 content/file scheme：按文件路径查找 content uri，找不到再解码成 bitmap
                if (!FileUtils.isContentScheme(uri) && !FileUtils.isFileScheme(uri)) {
                    try {
                        String filePath = uri.getPath();
                        // The path is looked up in the app's image content URIs through
                        // LifeUtil.getApp as the context.
                        Uri imgUri = FileUtils.getImageContentUriByFilePath(LifeUtil.getApp(), filePath);
                        if (imgUri != null) {
                            photoContent = new SharePhotoContent.Builder()
                                    .addPhoto(new SharePhoto.Builder()
                                            .setImageUrl(imgUri)
                                            .build())
                                    .build();
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                            // If decoding also yields null, photoContent stays null and the
                            // failure is reported.
                            if (bitmap != null) {
                                photoContent = new SharePhotoContent.Builder()
                                        .addPhoto(new SharePhoto.Builder()
                                                .setBitmap(bitmap)
                                                .build())
                                        .build();
                            } else if (shareCallback != null) {
                                shareCallback.shareFailed("facebook share error, image cannot be decoded.");
                            }
                        }
                    } catch (Throwable throwable) {
                        String errorMsg = "facebook share error: " + throwable.getMessage();
                        TDSLogger.e(errorMsg);
                        if (shareCallback != null) {
                            shareCallback.shareFailed(errorMsg);
                        }
                    }
                } else {
                    // Content and file scheme URIs go to the dialog directly as the image URL.
                    photoContent = new SharePhotoContent.Builder()
                            .addPhoto(new SharePhoto.Builder()
                                    .setImageUrl(uri)
                                    .build())
                            .build();
                }
                // Null only after a failure that has already been reported.
                if (photoContent != null) {
                    show(photoContent);
                }
                break;
            }
            case 2: {
                List<SharePhoto> list = new ArrayList<>();
                // Null bitmaps are skipped; if all are null, an empty photo content is still built
                // and shown.
                for (Bitmap bitmap : shareHolder.getBitmap()) {
                    if (bitmap != null) {
                        list.add(new SharePhoto.Builder().setBitmap(bitmap).build());
                    }
                }
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhotos(list)
                        .build();

                show(content);
                break;
            }
            default: {
                // Unknown types never reach show; the type number is put into the failure message.
                if (shareCallback != null) {
                    shareCallback.shareFailed("unsupported share type:" + shareHolder.getShareType());
                }
            }
        }
    }
}

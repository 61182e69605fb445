/*
 * Adapts string-based bridge calls to XDShare. Base64 image data is decoded to bytes, and a JSON
 * web-page config is turned into WebPageData. Each BridgeCallback is wrapped in an XDShareCallback
 * that answers with a JSON string: {"success":true} on success, {"success":false} on cancel, and
 * an "error" object holding code and errorMsg on failure. isTargetInstalled answers at once in the
 * success shape.
 */
package com.xd.share.cn.unityBridge;

import android.text.TextUtils;
import android.util.Base64;

import com.tds.common.bridge.BridgeCallback;
import com.tds.common.bridge.utils.BridgeJsonHelper;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.share.cn.XDShare;
import com.xd.share.cn.callback.XDShareCallback;
import com.xd.share.cn.model.WebPageData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XDShareServiceImpl implements XDShareService {

    /**
     * Empty input gives null. title and url are required: if either is missing, getString throws
     * JSONException, which is caught and gives null. For example {"title":"A","url":"u"} yields
     * title A and url u, with the optional thumbUri, summary and thumbData left unset.
     */
    private WebPageData convertWebPageConfig(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        try {
            WebPageData data = new WebPageData();
            JSONObject jsonObject = new JSONObject(jsonString);
            data.title = jsonObject.getString("title");
            data.url = jsonObject.getString("url");

            if (jsonObject.has("thumbUri")) {
                data.thumbUri = jsonObject.getString("thumbUri");
            }
            if (jsonObject.has("summary")) {
                data.summary = jsonObject.getString("summary");
            }
            if (jsonObject.has("thumbData")) {
                String base64Data = jsonObject.getString("thumbData");
                // An empty thumbData string is skipped, so only a non-empty value is decoded into
                // bytes.
                if (base64Data.length() > 0) {
                    data.thumbData = Base64.decode(base64Data, Base64.DEFAULT);
                }
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each share gets its own wrapper, bound to that call's BridgeCallback.
     */
    private XDShareCallback createShareCallback(final BridgeCallback callback) {
        return new XDShareCallback() {
            @Override
            public void onSuccess() {
                Map<String, Object> map = Collections.singletonMap("success", true);
                String resultString = BridgeJsonHelper.object2JsonString(map);
                callback.onResult(resultString);
            }

            @Override
            public void onCancel() {
                // Cancel is reported as success false with no "error" key; that missing key is how
                // a caller tells cancel from failure.
                Map<String, Object> map = Collections.singletonMap("success", false);
                String resultString = BridgeJsonHelper.object2JsonString(map);
                callback.onResult(resultString);
            }

            @Override
            public void onFail(int code, String errorMsg) {
                Map<String, Object> errorMap = new HashMap<>(2);
                errorMap.put("code", code);
                // The message gets the prefix "error :". Example: code -3 with "weibo not
                // installed" becomes {"error":{"code":-3,"errorMsg":"error :weibo not
                // installed"}}.
                errorMap.put("errorMsg", "error :" + errorMsg);

                Map<String, Object> map = Collections.singletonMap("error", errorMap);
                String resultString = BridgeJsonHelper.object2JsonString(map);
                callback.onResult(resultString);
            }
        };
    }

    @Override
    public void isTargetInstalled(int target, BridgeCallback callback) {
        // The boolean from XDShare goes under the same "success" key used for share results.
        Map<String, Object> map = Collections.singletonMap("success", XDShare.isTargetInstalled(target));
        String resultString = BridgeJsonHelper.object2JsonString(map);
        callback.onResult(resultString);
    }

    @Override
    public void shareImageDataWithTarget(int target, int scene, String base64ImageData, BridgeCallback callback) {
        // Null or empty base64 leaves imageData null, and it is still passed on, so the share
        // handler decides how to report it.
        byte[] imageData = null;
        if (base64ImageData != null && base64ImageData.length() > 0) {
            TDSLogger.d("shareImageDataWithTarget valid image data");
            imageData = Base64.decode(base64ImageData, Base64.DEFAULT);
        }
        XDShare.shareImage(target, scene, imageData, createShareCallback(callback));
    }

    @Override
    public void shareImageWithTarget(int target, int scene, String imageUri, BridgeCallback callback) {
        XDShare.shareImage(target, scene, imageUri, createShareCallback(callback));
    }

    @Override
    public void shareTextWithTarget(int target, int scene, String text, BridgeCallback callback) {
        XDShare.shareText(target, scene, text, createShareCallback(callback));
    }

    @Override
    public void shareWebPageWithTarget(int target, int scene, String jsonConfig, BridgeCallback callback) {
        // An empty or invalid jsonConfig reaches shareWebPage as a null WebPageData.
        XDShare.shareWebPage(target, scene, convertWebPageConfig(jsonConfig), createShareCallback(callback));
    }
}

package com.xd.share.cn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xd.intl.common.entities.WeChatConfig;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.share.cn.impl.WeChatShareImpl;

/**
 * WeChat's replies come here: the manifest names this as the app's .wxapi.WXEntryActivity, the
 * entry the open SDK opens. Each reply is handed to WeChatShareImpl by its transaction, then this
 * closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handle(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handle(intent);
  }

  private void handle(Intent intent) {
    WeChatConfig config = XDConfigManager.getInstance().getWeChatConfig();
    WXAPIFactory.createWXAPI(this, config == null ? null : config.appId, false).handleIntent(intent, this);
    finish();
  }

  @Override
  public void onReq(BaseReq req) {
  }

  @Override
  public void onResp(BaseResp resp) {
    WeChatShareImpl.getInstance().handleCallback(resp.transaction, resp.errCode, resp.errStr);
  }
}

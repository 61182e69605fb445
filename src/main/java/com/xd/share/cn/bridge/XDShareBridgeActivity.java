/*
 * Carries a single QQ or Weibo share inside its own Activity, so the SDKs can start their UI from
 * it and deliver results back to it. onCreate reads the target extra. A target of 1 hands the
 * scene, type and bundle to QQShareImpl.doRealShare, and any other value hands a WeiboMultiMessage
 * extra to WeiboShareImpl.doRealShare. Both implementations receive this activity, and
 * onActivityResult forwards results to the implementation that matches the stored target.
 */
package com.xd.share.cn.bridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.xd.share.cn.impl.QQShareImpl;
import com.xd.share.cn.impl.WeiboShareImpl;

public class XDShareBridgeActivity extends Activity {

  public static final String PARAMS_BUNDLE = "bundle";
  //qq
  public static final String PARAMS_TARGET = "target";
  public static final String PARAMS_TYPE = "type";
  public static final String PARAMS_SCENE = "scene";
  //weibo
  public static final String PARAMS_PARAMS = "params";
  private int type;
  /**
   * Kept from the launch intent so that onActivityResult can route the result to the
   * implementation that started the share.
   */
  private int target;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only targets 1 and 2 get their results forwarded; any other stored value drops the result
    // here.
    if (target == 1) {
      QQShareImpl.getInstance().onActivityResult(requestCode, resultCode, data);
    } else if (target == 2) {
      WeiboShareImpl.getInstance().onActivityResult(requestCode, resultCode, data);
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    if(intent == null){
      finish();
      return;
    }
    // A missing extra gives -1, which falls to the Weibo branch like every value other than 1.
    target = intent.getIntExtra(PARAMS_TARGET, -1);
    if (target == 1) {
      type = intent.getIntExtra(PARAMS_TYPE, -1);
      int scene = intent.getIntExtra(PARAMS_SCENE, -1);
      Bundle bundle = intent.getBundleExtra(PARAMS_BUNDLE);

      if (target < 0 || scene < 0 || bundle == null) {
        finish();
        return;
      }

      QQShareImpl.getInstance().doRealShare(this, scene, bundle, type);
    } else {
      // The Weibo message travels as a Serializable extra and is cast back to WeiboMultiMessage
      // here.
      WeiboMultiMessage message = (WeiboMultiMessage) intent.getSerializableExtra(PARAMS_PARAMS);
      WeiboShareImpl.getInstance().doRealShare(this, message);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}

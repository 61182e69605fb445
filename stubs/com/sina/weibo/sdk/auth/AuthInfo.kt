// Stand-in for the Weibo SDK's app credentials (com.sina.weibo.sdk, not served).
package com.sina.weibo.sdk.auth

import android.content.Context

class AuthInfo(context: Context, val appKey: String?, val redirectUrl: String?, val scope: String?)

// Stand-in for the Weibo SDK's error (com.sina.weibo.sdk, not served).
package com.sina.weibo.sdk.common

class UiError(@JvmField val errorCode: Int, @JvmField val errorMessage: String?, @JvmField val errorDetail: String?)

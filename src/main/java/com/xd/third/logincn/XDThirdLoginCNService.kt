package com.xd.third.logincn

import android.app.Activity
import com.xd.intl.account.callback.IGetOneKeySignInTokenCallback
import com.xd.third.logincn.impl.AliOneKeySignInImpl
import com.xd.third.logincn.util.AliPhoneAuthApiHelper

/**
 * The one-key phone sign-in as the service "XDThirdLoginCN", which the TapTap sign-in flows call by
 * name through IscServiceManager.
 */
class XDThirdLoginCNService {
    fun isEnvAvailable(): Boolean = AliPhoneAuthApiHelper.getInstance().isEnvAvailable

    fun startAliOneKeySignIn(activity: Activity?, permissions: Array<String>?, callback: IGetOneKeySignInTokenCallback) {
        AliOneKeySignInImpl(activity, permissions, callback).login()
    }
}

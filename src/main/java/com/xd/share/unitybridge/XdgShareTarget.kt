package com.xd.share.unitybridge

import androidx.annotation.IntDef

/** The apps that XDGShare shares to. */
@IntDef(XdgShareTarget.FACEBOOK, XdgShareTarget.LINE)
@Retention(AnnotationRetention.SOURCE)
annotation class XdgShareTarget {
    companion object {
        const val FACEBOOK = 0
        const val LINE = 1
    }
}

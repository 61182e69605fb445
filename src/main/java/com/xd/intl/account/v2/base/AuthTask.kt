package com.xd.intl.account.v2.base

import android.app.Fragment
import android.content.Intent

import com.xd.intl.account.v2.domain.model.UnionToken

import io.reactivex.Single

/** One way to sign in, run by AuthFragment. */
interface AuthTask {
    fun authorize(fragment: Fragment): Single<UnionToken>

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}

/*
 * Runs one authorization in a fragment that has no view of its own. newInstance stores an AuthTask
 * and a callback, onCreate starts the task's Single, and the outcome goes to the callback before
 * the fragment removes itself. Activity results sent to this fragment are handed to the task. Both
 * fields must be set before onCreate; a fragment created any other way reports an error and
 * removes itself.
 */
package com.xd.intl.account.v2.ui

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import com.xd.intl.account.v2.base.AuthTask
import com.xd.intl.account.v2.domain.model.LoginException
import com.xd.intl.account.v2.domain.model.UnionToken
import com.xd.intl.account.v2.domain.model.toLoginException
import com.xd.intl.common.utils.NetworkUtils
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.TDSLogger
import com.xd.intl.common.utils.ToastUtils
import com.xd.intl.common.widget.TDSToastManager
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AuthFragment : Fragment() {

    /**
     * Set only by newInstance. It stays null when the system recreates the fragment through its
     * no-argument constructor, and onCreate treats that as an error.
     */
    private var authRepository: AuthTask? = null
    private var authCallback: AuthCallback? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        authRepository?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (authRepository == null) {
            // Reports through the callback, if one is set, before the fragment is removed.
            authCallback?.onAuthError(LoginException.UnknownException("Auth Fragment has been created without authRepository"))
            dismiss()
            TDSLogger.w("unexpected error, Auth Fragment has been created without authRepository")
            return
        }

        // The task receives this fragment and runs on an io thread. Results come back on the main
        // thread, where the toasts and the transaction in dismiss must run.
        authRepository?.authorize(this)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleObserver<UnionToken> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onSuccess(t: UnionToken) {
                        TDSToastManager.instance().dismiss()

                        authCallback?.onAuthSuccess(t)
                        dismiss()
                    }

                    override fun onError(e: Throwable) {
                        TDSToastManager.instance().dismiss()

                        // A cancel shows the cancel message. Any other error shows the network
                        // message when no connection is available, and the generic failure
                        // otherwise. For example, a timeout while offline shows
                        // tds_network_error_login.
                        if (e is LoginException.CancelException) {
                            ToastUtils.showShort(activity, Res.getStringValue(activity, "tds_authorization_cancel"))
                        } else {
                            val strResId = if (NetworkUtils.isNetworkAvailable(activity))
                                "tds_authorization_failed" else "tds_network_error_login"
                            ToastUtils.showShort(activity, Res.getStringValue(activity, strResId))
                        }

                        // Every error is converted to a LoginException before it reaches the
                        // callback, and the callback runs before the fragment is removed.
                        authCallback?.onAuthError(e.toLoginException())
                        dismiss()
                    }
                })
    }

    private fun dismiss() {
        // Removes the fragment on the main thread's next pass: onCreate runs while the manager is
        // still executing the add, where a commitNow would throw. Allowing state loss avoids an
        // exception when the host state is already saved.
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    companion object {
        const val TAG = "AuthFragment"

        /**
         * The only place both fields get set, so create the fragment through this and not through
         * the constructor.
         */
        fun newInstance(authRepository: AuthTask, authCallback: AuthCallback): AuthFragment {
            val fragment = AuthFragment()
            fragment.authRepository = authRepository
            fragment.authCallback = authCallback
            return fragment
        }
    }

    interface AuthCallback {
        fun onAuthSuccess(unionToken: UnionToken)
        fun onAuthError(exception: LoginException)
    }

}

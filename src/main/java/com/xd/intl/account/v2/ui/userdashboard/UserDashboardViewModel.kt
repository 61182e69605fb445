package com.xd.intl.account.v2.ui.userdashboard

import com.xd.intl.account.utils.AccountApiManager
import com.xd.intl.account.v2.bean.WebSessionCode
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.net.NetworkObserver
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Requests a web session code for the "userinfo" scope and publishes each step as a view state.
 */
internal class UserDashboardViewModel {

    companion object {
        private const val SCOPE = "userinfo"
    }

    private val _disposable = CompositeDisposable()

    /**
     * Every action goes through this one stream, so throttleFirst drops an action that comes
     * within a second of the last one it let through.
     */
    private val _actionSubject: PublishSubject<UserDashboardAction> = PublishSubject.create()

    /**
     * BehaviorSubject replays the latest state, so an observer that subscribes late still receives
     * the current one.
     */
    private val _viewStateSubject: BehaviorSubject<UserDashboardViewState> = BehaviorSubject.create()
    /**
     * Observers get a read-only stream. Only renderViewState emits into it.
     */
    val viewStateSubject: Observable<UserDashboardViewState> = _viewStateSubject.hide()

    /**
     * Disposes the action stream and a request in flight. Uses clear rather than dispose, so the
     * composite still accepts new subscriptions after this call.
     */
    fun clear() {
        _disposable.clear()
    }

    fun onAction(action: UserDashboardAction) {
        // Subscribed on the first action, and again after clear() has disposed it.
        if (!_actionSubject.hasObservers()) {
            _disposable.add(
                    _actionSubject
                            .throttleFirst(1, TimeUnit.SECONDS)
                            .subscribe {
                                // LoadData is the only action that triggers a request.
                                if (it == UserDashboardAction.LoadData) {
                                    applyCode()
                                }
                            }
            )
        }
        _actionSubject.onNext(action)
    }

    private fun applyCode() {
        // The loading states are rendered on the main thread, like the result, and in order.
        _disposable.add(AccountApiManager.applyCode(SCOPE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    renderViewState(UserDashboardViewState.Loading(true))
                }
                .doFinally {
                    renderViewState(UserDashboardViewState.Loading(false))
                }
                .subscribeWith(
                        object: NetworkObserver<WebSessionCode>() {
                            override fun onRequestSuccess(data: WebSessionCode) {
                                renderViewState(UserDashboardViewState.LoadTokenSessionWeb(data.code))
                            }

                            override fun onRequestFailure(networkError: NetworkError) {
                                // errorMsg may be null. The activity then shows its default
                                // network error text.
                                renderViewState(UserDashboardViewState.Error(networkError.errorMsg))
                            }
                        }
                ))
    }

    private fun renderViewState(viewState: UserDashboardViewState) {
        _viewStateSubject.onNext(viewState)
    }

}

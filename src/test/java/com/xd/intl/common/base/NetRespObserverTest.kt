/*
 * Tests how NetRespObserver maps Retrofit responses and errors onto an OnNetReqResultListener.
 * errorResponse builds an error Response whose JSON body carries a server code and message. An
 * unsuccessful response in onNext and an HttpException in onError both report the HTTP status as
 * the failure code; an IOException maps to 1029 and any other throwable to 1028.
 */
package com.xd.intl.common.base

import com.xd.intl.common.callback.OnNetReqResultListener
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class NetRespObserverTest {
    private val failures = mutableListOf<Pair<Int, XDGError>>()
    private val successes = mutableListOf<Any>()
    private val observer = NetRespObserver(object : OnNetReqResultListener<Any> {
        override fun onSuccess(t: Any) {
            successes.add(t)
        }

        override fun onFailure(code: Int, error: XDGError) {
            failures.add(code to error)
        }
    })

    private fun errorResponse(code: Int) = Response.error<Any>(
        code, ResponseBody.create(MediaType.get("application/json"), """{"code":40010,"msg":"bad"}""")
    )

    @Test
    fun unsuccessfulResponseFailsWithItsHttpCodeAndTheServersError() {
        observer.onNext(errorResponse(400))
        observer.onNext(Response.success("ok"))
        // The failure code is the HTTP status, while the XDGError carries the body's code 40010
        // and its msg.
        assertEquals(400, failures.single().first)
        assertEquals(40010, failures.single().second.code)
        assertEquals("bad", failures.single().second.message)
        // A successful response goes to onSuccess.
        assertEquals(1, successes.size)
    }

    @Test
    fun errorsMapToHttpCodeOr1029ForIoOr1028() {
        observer.onError(HttpException(errorResponse(503)))
        observer.onError(IOException("offline"))
        observer.onError(IllegalStateException("boom"))
        assertEquals(listOf(503, 1029, 1028), failures.map { it.first })
        // For the IO and other errors the XDGError code equals the failure code; the
        // HttpException's error code isn't checked.
        assertEquals(listOf(1029, 1028), failures.drop(1).map { it.second.code })
    }
}

// Stand-in for the outside captcha service, which can't run here: it shows no challenge and
// answers, on the main thread, a ticket made from the scene id it was given.
package com.xd.captcha

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID

object CaptchaService {
    fun verify(activity: Activity, sceneId: String, listener: (ticket: String) -> Unit) {
        Log.i("Captcha", "verify scene $sceneId for ${activity.javaClass.simpleName}")
        Handler(Looper.getMainLooper()).post { listener("$sceneId:${UUID.randomUUID()}") }
    }
}

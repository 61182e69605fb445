package com.xd.example

import android.app.Activity

/** A small game screen that does the game's (and the Unity bridge's) part with the SDK. */
class GameActivity : Activity() {
    fun play() {
        playXDGSDK()
        playAccount()
        playThirdLoginCN()
        playPayment()
        playShare()
        playShareCN()
    }

    fun print(label: String, value: Any?) {
        println("[example] $label: $value")
    }
}

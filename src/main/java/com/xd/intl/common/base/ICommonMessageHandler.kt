/*
 * Handler for a JavaScript call carrying JSON text, which may be null.
 */
package com.xd.intl.common.base

interface ICommonMessageHandler {
    fun onJSJsonDataCall(jsonStr: String?)
}

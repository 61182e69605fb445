/*
 * An SDK error: a numeric code, with the nullable message as the throwable's message.
 */
package com.xd.intl.common.base

class XDGError(val code: Int, msg: String?) : Throwable(msg)

package com.xd.intl.account.v2.domain.model

/**
 * What a sign-in gives the union sign-in of the XD API: its type, the account's token and its
 * secret (for a one-time code sign-in: the phone number or e-mail and the code).
 */
open class UnionToken(val type: Int, val token: String?, val secret: String?)

/** A TapTap token: its kid and mac key, and the granted scopes joined with commas. */
class TapUnionToken(type: Int, kid: String?, macKey: String?, val scopes: String) : UnionToken(type, kid, macKey)

package com.xd.intl.common.bean

/** A user agreement; XDGSDK.agreementList no longer lists any. */
class XDGAgreement

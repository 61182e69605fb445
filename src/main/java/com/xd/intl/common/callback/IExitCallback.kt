package com.xd.intl.common.callback

/** The game's handler for the SDK's exit request, kept by XDGSDK.setExitHandler. */
interface IExitCallback

package com.zentania.app.update

/** 忽略参数的空回调。 */
internal val ProgressNoopCallback: (okhttp3.Call) -> Unit = { }

package com.zentania.app.update

/** 忽略参数的空回调。 */
private val ProgressNoopCallback: (i1.d_2) -> Unit = { }

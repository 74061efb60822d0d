package com.zentania.app.update

/** 忽略已下字节与总字节的空回调。 */
private val LongPairIgnorer: (Long, Long) -> Unit = { _, _ -> }

package com.zentania.app.update

/** 忽略已下字节与总字节的空回调。 */
internal val LongPairIgnorer: (Long, Long) -> Unit = { _, _ -> }

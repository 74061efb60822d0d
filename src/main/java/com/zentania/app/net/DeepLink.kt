package com.zentania.app.net

import android.net.Uri

/** Item deep links, in the form the app loads: `<source>/?item=<id>`. */
object DeepLink {
    /** The `item` query parameter of [uri] when [isSource] accepts it as a source, else null. */
    fun extractItemId(uri: Uri?, isSource: (Uri) -> Boolean): String? {
        if (uri == null || !isSource(uri)) return null
        return uri.getQueryParameter("item")?.takeIf { it.isNotEmpty() }
    }
}

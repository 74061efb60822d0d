/*
 * A Uri predicate for MainActivity that passes the URI's string form to Config.isDeepLinkSource;
 * both branches of kind make the same call.
 */
package com.zentania.app.ui

import android.net.Uri
import com.zentania.app.Config

/** deep link 来源校验，交由 Config.isDeepLinkSource 判定。 */
internal class DeepLinkPredicate(
    private val kind: Int,
    private val activity: MainActivity,
) : (Uri) -> Boolean {
    override fun invoke(uri: Uri): Boolean = when (kind) {
        0 -> Config.isDeepLinkSource(activity, uri.toString())
        else -> Config.isDeepLinkSource(activity, uri.toString())
    }
}

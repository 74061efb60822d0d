/*
 * Each invoke calls SecureStore.get(activity), so the store is looked up only when needed.
 */
package com.zentania.app.ui

import com.zentania.app.data.SecureStore

/** 懒加载 SecureStore 的函数。 */
private class SecureStoreProvider(private val activity: MainActivity) : () -> SecureStore {
    override fun invoke(): SecureStore = SecureStore.get(activity)
}

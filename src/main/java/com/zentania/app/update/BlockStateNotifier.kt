/*
 * Calls onBlockStateChanged(blocked, policy) on each registered listener while holding the
 * listeners lock.
 */
package com.zentania.app.update

private class BlockStateNotifier(
    private val blocked: Boolean,
    private val policy: UpdateManager.VersionPolicy,
) : () -> Unit {
    override fun invoke() {
        synchronized(UpdateManager.listeners) {
            UpdateManager.listeners.forEach { it.onBlockStateChanged(blocked, policy) }
        }
    }
}

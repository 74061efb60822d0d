/*
 * Calls onVersionChecked with the policy, update flag and message on each registered listener,
 * iterating while synchronized on UpdateManager.listeners.
 */
package com.zentania.app.update

private class VersionCheckNotifier(
    private val policy: UpdateManager.VersionPolicy,
    private val updateAvailable: Boolean,
    private val message: String,
) : () -> Unit {
    override fun invoke() {
        synchronized(UpdateManager.listeners) {
            UpdateManager.listeners.forEach { it.onVersionChecked(policy, updateAvailable, message) }
        }
    }
}

/*
 * Suspending top-level entry that only delegates to IapConnectorV2.waitAndRefresh.
 */
package com.example.iaplibrary

internal suspend fun runWaitAndRefresh() {
    IapConnectorV2.waitAndRefresh()
}

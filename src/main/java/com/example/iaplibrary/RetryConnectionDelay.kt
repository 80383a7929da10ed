/*
 * Logs the retry count, suspends for the given milliseconds, then asks IapConnectorV2 to start a
 * new billing connection.
 */
package com.example.iaplibrary

import kotlinx.coroutines.delay
import logging.Log

internal suspend fun retryConnectionDelay(delay: Long) {
    Log.print("IapConnectorV2", "Retrying connection in ${delay}ms (retryCount=${IapConnectorV2.retryCount})")
    delay(delay)
    IapConnectorV2.startBillingConnection()

}

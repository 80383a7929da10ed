/*
 * A coroutine exception handler that logs an uncaught failure's toString under a fixed tag and
 * then swallows it.
 */
package com.example.iaplibrary.utils

import kotlinx.coroutines.CoroutineExceptionHandler
import logging.AppLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Registering under the given key, normally CoroutineExceptionHandler.Key, lets coroutines find
 * this element as their handler.
 */
class LoggingExceptionHandler(private val tagKey: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(tagKey), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        AppLogger.error("ProviderBridgeDebug", exception.toString())

    }
}

/*
 * Logs exceptions that reach a coroutine's uncaught-exception handling to Android's error log. The
 * caller supplies the context key.
 */
package com.fentafen.data.repository

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class LoggingCoroutineExceptionHandler(
    key: CoroutineExceptionHandler.Key
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("MusicRepository", "Uncaught repository background failure", exception)
    }
}

/*
 * Runs the suspending block in place and returns its result unchanged.
 */
package com.fentafen.presentation.home

internal suspend fun <T> runRemoteBlock(block: suspend () -> T): T = block()

// Stand-in for the IDE host.
package com.intellij.openapi.application

import java.util.concurrent.*
import kotlinx.coroutines.*

private val edt = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

val Dispatchers.EDT: CoroutineDispatcher
  get() = edt

/**
 * Runs the action at once with no read lock, unlike the platform.
 */
suspend fun <T> readAction(action: () -> T) = action()

fun <T> runReadAction(action: () -> T) = action()

// Stand-in for the IDE host: the EDT as one thread, and read actions (nothing is written concurrently here).
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

private val edt = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }.asCoroutineDispatcher()

val Dispatchers.EDT: CoroutineDispatcher
  get() = edt

suspend fun <T> readAction(action: () -> T): T = action()

fun <T> runReadAction(action: () -> T): T = action()

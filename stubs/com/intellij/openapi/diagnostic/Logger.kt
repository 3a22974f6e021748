// Stand-in for the IDE host.
package com.intellij.openapi.diagnostic

import java.util.logging.*

class Logger(private val delegate: java.util.logging.Logger) {
  fun debug(message: String) = delegate.fine(message)
  fun error(t: Throwable) = delegate.log(Level.SEVERE, t.message, t)
}

inline fun <reified T : Any> logger() = Logger(java.util.logging.Logger.getLogger(T::class.java.name))

fun Any.thisLogger() = Logger(java.util.logging.Logger.getLogger(javaClass.name))

// Stand-in for the IDE host.
package com.intellij.openapi.project

import java.util.concurrent.*

class Project {
  val services = ConcurrentHashMap<Class<*>, Any>()

  // Any class with a no-arg constructor becomes a service here, declared or not.
  inline fun <reified T : Any> service(): T =
    services.computeIfAbsent(T::class.java) { T::class.java.getDeclaredConstructor().newInstance() } as T
}

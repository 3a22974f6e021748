// Stand-in for the IDE host.
package com.intellij.openapi.util

fun interface Disposable {
  fun dispose()
}

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  /**
   * Unlike the platform, registering under an already disposed parent is not rejected.
   */
  fun register(parent: Disposable, child: Disposable) = synchronized(this) { children.getOrPut(parent) { mutableListOf() }.add(child) }

  fun dispose(disposable: Disposable) {
    synchronized(this) { children.remove(disposable) }?.forEach(::dispose)
    disposable.dispose()
  }
}

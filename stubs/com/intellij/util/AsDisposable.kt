// Stand-in for the IDE host.
package com.intellij.util

import com.intellij.openapi.util.*
import kotlinx.coroutines.*

fun CoroutineScope.asDisposable(): Disposable {
  val disposable = Disposable {}
  coroutineContext.job.invokeOnCompletion { Disposer.dispose(disposable) }
  return disposable
}

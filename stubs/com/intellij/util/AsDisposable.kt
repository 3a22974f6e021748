// Stand-in for the IDE host: a disposable disposed when a coroutine scope ends.
package com.intellij.util

import com.intellij.openapi.util.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

fun CoroutineScope.asDisposable(): Disposable {
  val disposable = Disposable {}
  coroutineContext.job.invokeOnCompletion { Disposer.dispose(disposable) }
  return disposable
}

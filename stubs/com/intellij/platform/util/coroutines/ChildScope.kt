// Stand-in for the IDE host: a named child scope whose children fail alone.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

fun CoroutineScope.childScope(name: String): CoroutineScope =
  CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job) + CoroutineName(name))

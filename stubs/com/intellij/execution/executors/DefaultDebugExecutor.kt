// Stand-in for the IDE host.
package com.intellij.execution.executors

import com.intellij.execution.*

class DefaultDebugExecutor : Executor {
  override val id: String = EXECUTOR_ID

  companion object {
    const val EXECUTOR_ID = "Debug"
  }
}

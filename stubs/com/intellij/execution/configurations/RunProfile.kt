// Stand-in for the IDE host.
package com.intellij.execution.configurations

import com.intellij.execution.*
import com.intellij.execution.runners.*

interface RunProfile {
  val name: String
  fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState?
}

interface RunProfileState

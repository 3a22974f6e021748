// Stand-in for the IDE host: what can be run, and its state when run.
package com.intellij.execution.configurations

import com.intellij.execution.Executor
import com.intellij.execution.runners.ExecutionEnvironment

interface RunProfile {
  val name: String

  fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState?
}

interface RunProfileState

// Stand-in for the IDE host.
package com.intellij.execution.runners

import com.intellij.execution.*
import com.intellij.execution.configurations.*
import com.intellij.openapi.project.*
import com.intellij.platform.dap.*

interface ProgramRunner {
  fun canRun(executorId: String, profile: RunProfile): Boolean
  fun execute(environment: ExecutionEnvironment)

  companion object {
    // Only DapDebugRunner is consulted here, whereas the platform searches every registered
    // ProgramRunner extension.
    fun getRunner(executorId: String, profile: RunProfile) = listOf<ProgramRunner>(DapDebugRunner()).find { it.canRun(executorId, profile) }
  }
}

class ExecutionEnvironment(val project: Project, val executor: Executor, val runProfile: RunProfile, val runner: ProgramRunner? = null)

class ExecutionEnvironmentBuilder(private val environment: ExecutionEnvironment) {
  fun runner(runner: ProgramRunner) = ExecutionEnvironmentBuilder(ExecutionEnvironment(environment.project, environment.executor, environment.runProfile, runner))
  fun build() = environment

  companion object {
    fun create(project: Project, executor: Executor, runProfile: RunProfile) = ExecutionEnvironmentBuilder(ExecutionEnvironment(project, executor, runProfile))
  }
}

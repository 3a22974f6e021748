// Stand-in for the IDE host: program runners and their execution environment.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapDebugRunner

interface ProgramRunner {
  fun canRun(executorId: String, profile: RunProfile): Boolean

  fun execute(environment: ExecutionEnvironment)

  companion object {
    private val runners = listOf<ProgramRunner>(DapDebugRunner())

    fun getRunner(executorId: String, profile: RunProfile): ProgramRunner? = runners.find { it.canRun(executorId, profile) }
  }
}

class ExecutionEnvironment(val project: Project, val executor: Executor, val runProfile: RunProfile, val runner: ProgramRunner)

class ExecutionEnvironmentBuilder(private val project: Project, private val executor: Executor, private val runProfile: RunProfile) {
  private lateinit var runner: ProgramRunner

  fun runner(runner: ProgramRunner) = apply { this.runner = runner }

  fun build() = ExecutionEnvironment(project, executor, runProfile, runner)

  companion object {
    fun create(project: Project, executor: Executor, runProfile: RunProfile) = ExecutionEnvironmentBuilder(project, executor, runProfile)
  }
}

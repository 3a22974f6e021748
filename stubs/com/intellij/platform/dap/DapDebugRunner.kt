// Stand-in for the IDE host: the debug runner that starts a DAP debug session for a profile that a launch arguments provider accepts.
package com.intellij.platform.dap

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.util.coroutines.childScope
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

enum class DapStartRequest { Launch, Attach }

abstract class DebugAdapterDescriptor<S : RunProfileState> {
  abstract fun connect(environment: ExecutionEnvironment): DebugAdapterHandle

  abstract fun createDebugProcess(
    session: XDebugSession, dapDebugSession: DapDebugSession, processScope: CoroutineScope, globalScope: CoroutineScope,
    environment: ExecutionEnvironment, executionResult: ExecutionResult?, startRequest: DapStartRequest, startArguments: Map<String, Any>, state: S,
  ): XDebugProcess
}

class LaunchRequestArguments(val descriptor: DebugAdapterDescriptor<*>, val startRequest: DapStartRequest, val arguments: Map<String, Any>)

interface DapLaunchArgumentsProvider {
  fun isApplicable(executorId: String, profile: RunProfile): Boolean

  fun getLaunchArguments(project: Project, profile: RunProfile): LaunchRequestArguments

  companion object {
    val EP_NAME = ExtensionPointName<DapLaunchArgumentsProvider>("com.intellij.dap.launchArgumentsProvider")
  }
}

class DapDebugRunner : ProgramRunner {
  private fun provider(executorId: String, profile: RunProfile) = DapLaunchArgumentsProvider.EP_NAME.extensionList.find { it.isApplicable(executorId, profile) }

  override fun canRun(executorId: String, profile: RunProfile) = executorId == DefaultDebugExecutor.EXECUTOR_ID && provider(executorId, profile) != null

  override fun execute(environment: ExecutionEnvironment) {
    val profile = environment.runProfile
    val state = profile.getState(environment.executor, environment)!!
    val arguments = provider(environment.executor.id, profile)!!.getLaunchArguments(environment.project, profile)
    @Suppress("UNCHECKED_CAST")
    val descriptor = arguments.descriptor as DebugAdapterDescriptor<RunProfileState>
    val globalScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val processScope = globalScope.childScope("Debug ${profile.name}")
    val session = XDebugSession(environment.project)
    val dapSession = DapDebugSession(descriptor.connect(environment), processScope)
    session.start(descriptor.createDebugProcess(session, dapSession, processScope, globalScope, environment, null, arguments.startRequest, arguments.arguments, state))
  }
}

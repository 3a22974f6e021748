// Stand-in for the IDE host.
package com.intellij.platform.dap

import com.intellij.execution.*
import com.intellij.execution.configurations.*
import com.intellij.execution.executors.*
import com.intellij.execution.runners.*
import com.intellij.openapi.project.*
import com.intellij.openapi.util.registry.*
import com.intellij.platform.dap.connection.*
import com.intellij.platform.util.coroutines.*
import com.intellij.xdebugger.*
import kotlinx.coroutines.*

enum class DapStartRequest { Launch, Attach }

abstract class DebugAdapterDescriptor<S : RunProfileState> {
  abstract fun connect(environment: ExecutionEnvironment): DebugAdapterHandle
  abstract fun createDebugProcess(session: XDebugSession, dapDebugSession: DapDebugSession, processScope: CoroutineScope, globalScope: CoroutineScope,
                                  environment: ExecutionEnvironment, arguments: LaunchRequestArguments, state: S): XDebugProcess
}

class LaunchRequestArguments(val descriptor: DebugAdapterDescriptor<*>, val startRequest: DapStartRequest, val arguments: Map<String, Any>)

interface DapLaunchArgumentsProvider {
  fun isApplicable(executorId: String, profile: RunProfile): Boolean
  fun getLaunchArguments(project: Project, profile: RunProfile): LaunchRequestArguments
}

class DapDebugRunner : ProgramRunner {
  private fun provider(executorId: String, profile: RunProfile) =
    ExtensionPointName<DapLaunchArgumentsProvider>("com.intellij.dap.launchArgumentsProvider").extensionList.find { it.isApplicable(executorId, profile) }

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
    session.start(descriptor.createDebugProcess(session, dapSession, processScope, globalScope, environment, arguments, state))
  }
}

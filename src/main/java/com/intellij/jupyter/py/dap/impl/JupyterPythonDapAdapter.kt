/*
 * Describes the kernel-backed adapter to the DAP runner. The runner calls connect first, wraps the
 * returned handle in a DapDebugSession, then passes that session and the state from
 * JupyterPythonDapRunProfile.getState to createDebugProcess.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.LaunchRequestArguments
import com.intellij.xdebugger.XDebugSession
import kotlinx.coroutines.CoroutineScope

/** The kernel's own debugger as a debug adapter, reached through the notebook's kernel session. */
object JupyterPythonDapAdapter : DebugAdapterDescriptor<JupyterDapDebugRunState>() {
  /**
   * The cast assumes the environment was built from a JupyterPythonDapRunProfile; any other
   * profile throws ClassCastException.
   */
  override fun connect(environment: ExecutionEnvironment) =
    JupyterDebugAdapterHandle(environment.project, environment.runProfile as JupyterPythonDapRunProfile)

  override fun createDebugProcess(
    session: XDebugSession, dapDebugSession: DapDebugSession, processScope: CoroutineScope, globalScope: CoroutineScope,
    environment: ExecutionEnvironment, arguments: LaunchRequestArguments, state: JupyterDapDebugRunState,
  ) = JupyterPythonDapDebugProcess(session, dapDebugSession, processScope, globalScope, this, environment, null, arguments.startRequest,
                                   arguments.arguments, state)
}

/*
 * Gives Jupyter Python DAP run profiles fixed start arguments: an attach request through
 * JupyterPythonDapAdapter.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapLaunchArgumentsProvider
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.LaunchRequestArguments

internal class JupyterPythonDapLaunchArgumentsProvider : DapLaunchArgumentsProvider {
  override fun isApplicable(executorId: String, profile: RunProfile): Boolean {
    return profile is JupyterPythonDapRunProfile
  }

  /**
   * The result is always an attach request with no extra arguments; the project and profile are
   * not read.
   */
  override fun getLaunchArguments(project: Project, profile: RunProfile): LaunchRequestArguments {
    return LaunchRequestArguments(
      JupyterPythonDapAdapter,
      DapStartRequest.Attach,
      emptyMap()
    )
  }

}

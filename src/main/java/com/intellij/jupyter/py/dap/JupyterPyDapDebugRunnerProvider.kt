/*
 * Starts a DAP-based debug session for one Python notebook cell when the jupyter.debug.dap
 * registry flag is on. The cell pointer, notebook file and kernel session are wrapped in a run
 * profile. That profile is then launched through the platform's standard debug executor on the
 * EDT. If the launch throws, the session manager is told the notebook's debug session finished.
 */
package com.intellij.jupyter.py.dap

import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.execution.runners.ProgramRunner
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionPath
import com.intellij.jupyter.py.dap.impl.JupyterPythonDapRunProfile
import com.intellij.jupyter.py.debugger.common.JupyterPyDebugRunnerProvider
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.registry.Registry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JupyterPyDapDebugRunnerProvider : JupyterPyDebugRunnerProvider {
  /**
   * Only the file kind and the registry flag decide suitability; the notebook session and SDK
   * arguments are not consulted.
   */
  override fun isSuitable(
    notebookSession: JupyterNotebookSession,
    sdk: Sdk?,
    virtualFile: BackedNotebookVirtualFile,
  ): Boolean = virtualFile.isPyNotebook && Registry.`is`("jupyter.debug.dap")

  override suspend fun createDebugSession(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    cellPointer: NotebookIntervalPointer,
    notebookSession: JupyterNotebookSession,
  ) {
    val runProfile = JupyterPythonDapRunProfile(notebookVirtualFile, cellPointer, notebookSession)
    // Looks up the runner registered for the default debug executor and this profile; the non-null
    // assertion throws if none matches.
    val runner = ProgramRunner.getRunner(DefaultDebugExecutor.EXECUTOR_ID, runProfile)!!
    val executor = DefaultDebugExecutor()

    return try {
      // Building the environment and calling execute both run on the event dispatch thread, and
      // the suspending caller resumes once execute returns.
      withContext(Dispatchers.EDT) {
        val environment = ExecutionEnvironmentBuilder.create(project, executor, runProfile).runner(runner).build()
        runner.execute(environment)
      }
    } catch (t: Throwable) {
      // Any throwable, cancellation included, first reports the notebook's debug session as
      // finished to the manager and is then rethrown unchanged to the caller.
      JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(JupyterDebugSessionPath(notebookVirtualFile))
      throw t
    }
  }
}

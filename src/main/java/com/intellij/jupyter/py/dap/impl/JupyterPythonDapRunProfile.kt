/*
 * Carries one cell's notebook file, cell pointer and kernel session unchanged from the run profile
 * to its run state, which the DAP runner hands to JupyterPythonDapAdapter. The profile takes the
 * notebook file's name, and getState builds a fresh state with the same three values on every
 * call.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.notebooks.visualization.NotebookIntervalPointer

/** One cell debugged in its notebook's kernel session. */
class JupyterPythonDapRunProfile(
  val notebookVirtualFile: BackedNotebookVirtualFile,
  val cellPointer: NotebookIntervalPointer,
  val notebookSession: JupyterNotebookSession,
) : RunProfile {
  override val name: String
    get() = notebookVirtualFile.file.name

  override fun getState(executor: Executor, environment: ExecutionEnvironment) = JupyterDapDebugRunState(notebookVirtualFile, cellPointer, notebookSession)
}

class JupyterDapDebugRunState(
  val notebookVirtualFile: BackedNotebookVirtualFile,
  val cellPointer: NotebookIntervalPointer,
  val notebookSession: JupyterNotebookSession,
) : RunProfileState

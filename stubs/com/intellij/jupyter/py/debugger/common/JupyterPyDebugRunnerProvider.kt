// Stand-in for the IDE host: the extension point of notebook debug runners.
package com.intellij.jupyter.py.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

interface JupyterPyDebugRunnerProvider {
  fun isSuitable(notebookSession: JupyterNotebookSession, sdk: Sdk?, virtualFile: BackedNotebookVirtualFile): Boolean

  suspend fun createDebugSession(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer, notebookSession: JupyterNotebookSession)

  companion object {
    val EP_NAME = ExtensionPointName<JupyterPyDebugRunnerProvider>("com.intellij.jupyter.py.debugRunnerProvider")
  }
}

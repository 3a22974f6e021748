// Stand-in for the IDE host.
package com.intellij.jupyter.py.debugger.common

import com.intellij.jupyter.core.core.impl.file.*
import com.intellij.jupyter.core.jupyter.connections.execution.core.*
import com.intellij.notebooks.visualization.*
import com.intellij.openapi.project.*
import com.intellij.openapi.projectRoots.*

interface JupyterPyDebugRunnerProvider {
  fun isSuitable(notebookSession: JupyterNotebookSession, sdk: Sdk?, virtualFile: BackedNotebookVirtualFile): Boolean
  suspend fun createDebugSession(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, cellPointer: NotebookIntervalPointer,
                                 notebookSession: JupyterNotebookSession)
}

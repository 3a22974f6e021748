// Stand-in for the IDE host: which notebooks of a project are being debugged in their kernel session.
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.ConcurrentHashMap

data class JupyterDebugSessionPath(val notebookVirtualFile: BackedNotebookVirtualFile)

class JupyterDebugSessionManager {
  private val debugging = ConcurrentHashMap<JupyterDebugSessionPath, CompletableDeferred<Unit>>()

  fun debugInSessionStarted(path: JupyterDebugSessionPath) {
    debugging[path] = CompletableDeferred()
  }

  fun debugInSessionFinished(path: JupyterDebugSessionPath) {
    debugging.remove(path)?.complete(Unit)
  }

  suspend fun awaitDebugInSessionFinished(path: JupyterDebugSessionPath) {
    debugging[path]?.await()
  }

  companion object {
    fun getInstance(project: Project): JupyterDebugSessionManager = project.service()
  }
}

// Stand-in for the IDE host.
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.jupyter.core.core.impl.file.*
import com.intellij.openapi.project.*
import java.util.concurrent.*
import kotlinx.coroutines.*

data class JupyterDebugSessionPath(val notebookVirtualFile: BackedNotebookVirtualFile)

class JupyterDebugSessionManager {
  private val debugging = ConcurrentHashMap<JupyterDebugSessionPath, CompletableDeferred<Unit>>()

  fun debugInSessionStarted(path: JupyterDebugSessionPath) = debugging.put(path, CompletableDeferred())
  fun debugInSessionFinished(path: JupyterDebugSessionPath) = debugging.remove(path)?.complete(Unit)
  suspend fun awaitDebugInSessionFinished(path: JupyterDebugSessionPath) = debugging[path]?.await()

  companion object {
    fun getInstance(project: Project): JupyterDebugSessionManager = project.service()
  }
}

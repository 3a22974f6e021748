// Stand-in for the IDE host.
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.impl.file.*
import com.intellij.jupyter.core.jupyter.connections.execution.core.*
import com.intellij.notebooks.visualization.*
import com.intellij.openapi.project.*
import com.intellij.openapi.util.*
import java.util.concurrent.*
import kotlinx.coroutines.*

class JupyterExecutionManager(private val file: BackedNotebookVirtualFile) {
  fun runCells(cells: List<NotebookIntervalPointer>): List<Deferred<Unit>> =
    cells.map { JupyterNotebookSession.forFile(file).execute(it.get()!!.getContentText(file.file)) }

  companion object {
    /**
     * Only logs at SEVERE, unlike the IntelliJ Platform, which also reports logged errors to the
     * IDE user as internal errors.
     */
    fun getInstance(project: Project, file: BackedNotebookVirtualFile): JupyterExecutionManager = JupyterExecutionManager(file)
  }
}

interface JupyterExecutionListener {
  suspend fun sessionDeleted(session: JupyterNotebookSession) {}

  companion object {
    val listeners = CopyOnWriteArrayList<JupyterExecutionListener>()

    fun register(disposable: Disposable, listener: JupyterExecutionListener) {
      listeners += listener
      Disposer.register(disposable) { listeners -= listener }
    }
  }
}

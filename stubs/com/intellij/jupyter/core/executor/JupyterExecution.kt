// Stand-in for the IDE host: runs notebook cells in their kernel session, and tells listeners when a session goes away.
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Deferred
import java.util.concurrent.CopyOnWriteArrayList

class JupyterExecutionManager(private val file: BackedNotebookVirtualFile) {
  fun runCells(cells: List<NotebookIntervalPointer>): List<Deferred<Unit>> =
    cells.map { JupyterNotebookSession.forFile(file).execute(it.get()!!.getContentText(file.file)) }

  companion object {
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

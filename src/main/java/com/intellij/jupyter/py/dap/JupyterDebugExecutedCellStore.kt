/*
 * Keeps the code last registered for each cell pointer of one notebook, in first-registration
 * order, with one shared store per notebook file created on first request. Reads copy the map
 * under the same lock that writes take, so callers can iterate while registrations go on.
 */
package com.intellij.jupyter.py.dap

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.util.concurrent.ConcurrentHashMap

/** The code of each cell of a notebook debugged so far, dumped again in later sessions. */
class JupyterDebugExecutedCellStore {
  private val cells = LinkedHashMap<NotebookIntervalPointer, String>()

  val snapshot: Map<NotebookIntervalPointer, String>
    get() = synchronized(cells) { LinkedHashMap(cells) }

  /**
   * Registering a pointer again replaces its code but keeps its original place in the order.
   */
  fun register(cellPointer: NotebookIntervalPointer, code: String) = synchronized(cells) { cells[cellPointer] = code }

  companion object {
    private val stores = ConcurrentHashMap<BackedNotebookVirtualFile, JupyterDebugExecutedCellStore>()

    fun getForFile(file: BackedNotebookVirtualFile) = stores.computeIfAbsent(file) { JupyterDebugExecutedCellStore() }!!
  }
}

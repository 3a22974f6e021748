/*
 * Maps IDE line breakpoints set inside notebook cells onto DAP source breakpoints in per-cell
 * debug files that the debug adapter writes out. dumpAll must run first: it asks the adapter to
 * dump each executed cell's code and records the pointer-to-file and path-to-pointer maps. Until a
 * cell appears in those maps, registerBreakpoint ignores breakpoints in it. Registering and
 * unregistering go through the DAP command processor, which also owns the IDE-to-DAP breakpoint
 * map.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.dap.JupyterDebugExecutedCellStore
import com.intellij.jupyter.py.dap.protocol.dumpCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapSourceBreakpoint
import com.intellij.platform.dap.SourcePosition
import com.intellij.platform.dap.TextPosition
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import kotlinx.coroutines.Deferred

class JupyterPyDapExceptionBreakpointHandler(
  breakpointTypeClass: Class<out XLineBreakpointType<*>>,
  dapProcess: JupyterPythonDapDebugProcess
) : XBreakpointHandler<XLineBreakpoint<*>>(breakpointTypeClass) {
  private val project: Project = dapProcess.project
  private val notebookVirtualFile: BackedNotebookVirtualFile = dapProcess.jupyterState.notebookVirtualFile
  private val dapSession: DapDebugSession = dapProcess.dapDebugSession

  private val xDebugSession: XDebugSession = dapProcess.debugSession

  // We have to add breakpoints to DapBreakpointManager, so we have to keep
  // the mapping between IDE breakpoints and DAP breakpoints to delete the DAP breakpoint later.
  private val ideToDapBreakpoints: MutableMap<XLineBreakpoint<*>, DapSourceBreakpoint> = mutableMapOf()

  /**
   * Filled only by dumpAll; registerBreakpoint uses it to find the debug file for a cell.
   */
  private val dumpedIntervalPointersToDebugFile: MutableMap<NotebookIntervalPointer, JupyterDebugCellFile> = mutableMapOf()
  /**
   * Reverse lookup keyed by the dumped file's source path, so a position reported in a debug file
   * can be traced back to its notebook cell.
   */
  private val debugFilePathToIntervalPointer: MutableMap<String, NotebookIntervalPointer> = mutableMapOf()

  override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
    val position = breakpoint.sourcePosition ?: return
    // Only breakpoints placed in this notebook's backing file are handled.
    if (position.file != notebookVirtualFile.file) return

    val document = runReadAction { FileDocumentManager.getInstance().getDocument(position.file) } ?: return
    val notebookLines = NotebookCellLines.get(document)
    val cellLines = notebookLines.getCellByLineNumber(position.line) ?: return
    val intervalPointer = NotebookIntervalPointerFactory.get(project, document).getForOrdinalIfExists(cellLines.ordinal) ?: return
    // A cell not yet dumped has no debug file, so its breakpoint is skipped here and this handler
    // does not retry it.
    val debugFile = dumpedIntervalPointersToDebugFile[intervalPointer] ?: return

    // The debug cell file starts with indexation 1, so we need to shift here.
    // (position.line - firstContentLine) -> indexation from 0
    // (position.line + 1) -> indexation from 1
    val debugFileLineNumber = position.line - cellLines.firstContentLine + 1
    val dapSourcePosition = SourcePosition(debugFile, TextPosition(debugFileLineNumber, 0))

    // Putting [ide] breakpoint on DAP involves two steps:
    //  - construct a [DapSourceBreakpoint] from [ide] breakpoint. [SourcePosition] corresponds to [XSourcePosition].
    //  - add the new breakpoint to DAP's breakpoint manager
    val dapBreakpoint = DapSourceBreakpoint.create(xDebugSession, dapSourcePosition, breakpoint.conditionExpression?.expression, breakpoint)
    // The map write and the adapter call run in the same command, so unregisterBreakpoint, which
    // also runs there, sees the mapping once the add has happened.
    dapSession.commandProcessor.submitCommand {
      ideToDapBreakpoints[breakpoint] = dapBreakpoint
      with(dapSession.breakpointManager) {
        addSourceBreakpoint(dapBreakpoint)
      }
    }
  }

  override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) {
    dapSession.commandProcessor.submitCommand {
      // Breakpoints that registerBreakpoint skipped have no entry, so there is nothing to remove.
      val dapBreakpoint = ideToDapBreakpoints[breakpoint] ?: return@submitCommand
      with(dapSession.breakpointManager) {
        removeSourceBreakpoint(dapBreakpoint)
      }
    }
  }

  /**
   * Returns null for any path that dumpAll did not produce.
   */
  fun getCellIntervalForDebugFile(debugFilePath: String): NotebookIntervalPointer? = debugFilePathToIntervalPointer[debugFilePath]

  suspend fun dumpAll() {
    val cellStore = JupyterDebugExecutedCellStore.getForFile(notebookVirtualFile)
    // Cells are dumped one at a time, because each await finishes before map moves to the next
    // cell; a repeated path overwrites the earlier pointer.
    val cellsToDebugFiles = cellStore.snapshot.map { (intervalPointer, codeToDump) ->
      val debugCellFile = dumpCellCode(codeToDump).await()
      debugFilePathToIntervalPointer[debugCellFile.sourcePath] = intervalPointer
      intervalPointer to debugCellFile
    }

    // Entries for cells already in the map are replaced, and all other entries are kept.
    dumpedIntervalPointersToDebugFile.putAll(cellsToDebugFiles)
  }

  /**
   * The dump runs as an async command on the DAP command processor, and only the resulting source
   * path is kept.
   */
  private fun dumpCellCode(cellCode: String): Deferred<JupyterDebugCellFile> = dapSession.commandProcessor.submitCommandAsync {
    val dumpedFilePath = dumpCell(cellCode).sourcePath
    JupyterDebugCellFile(dumpedFilePath)
  }
}

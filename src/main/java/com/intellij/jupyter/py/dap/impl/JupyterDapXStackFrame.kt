/*
 * A DAP stack frame whose source position points into the notebook rather than at the file path
 * the debugger reports. It asks the breakpoint handler which cell backs the frame's source path,
 * then shifts the frame's line by that cell's first line.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.xdebugger.DapXDebuggerPresentationFactory
import com.intellij.platform.dap.xdebugger.DefaultDapXStackFrame
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition

class JupyterDapXStackFrame(factory: DapXDebuggerPresentationFactory,
                            commandProcessor: DapCommandProcessor,
                            thread: DapThread,
                            frame: DapStackFrame,
                            private val notebookFile: VirtualFile,
                            private val breakpointHandler: JupyterPyDapExceptionBreakpointHandler
) : DefaultDapXStackFrame(factory, commandProcessor, thread, frame) {

  override fun getSourcePosition(): XSourcePosition? {
    // Each lookup step can fail: no source path, no cell for the path, a pointer with no interval,
    // or an interval without lines all yield a null position.
    val path = frame.source?.path ?: return null

    val intervalPointer = breakpointHandler.getCellIntervalForDebugFile(path) ?: return null
    val interval = intervalPointer.get() ?: return null
    val lines = interval.lines ?: return null
    val line = lines.first + frame.startPosition.line

    return XDebuggerUtil.getInstance().createPosition(notebookFile, line)
  }
}

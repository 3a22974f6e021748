/*
 * Adapts the default DAP presentation to notebooks: suspend contexts expose a single thread, and
 * stack frames resolve their positions back into the notebook file through the exception
 * breakpoint handler.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.xdebugger.DefaultDapXDebuggerPresentationFactory
import com.intellij.platform.dap.xdebugger.DapXSuspendContext
import com.intellij.platform.dap.xdebugger.DefaultDapXSuspendContext
import com.intellij.xdebugger.frame.XStackFrame

/**
 * Converts [DapThread] and [DapStackFrame] into presentable [XSuspendContext] and [XStackFrame] respectively
 */
class JupyterDapXDebuggerPresentationFactory(
  private val notebookFile: VirtualFile,
  private val breakpointHandler: JupyterPyDapExceptionBreakpointHandler,
) : DefaultDapXDebuggerPresentationFactory() {
  /**
   * Keeps only the first reported thread and makes it the active one, whatever activeThread is
   * passed; an empty list gives a context with no threads and a null active thread.
   */
  override fun createSuspendContext(commandProcessor: DapCommandProcessor, threads: List<DapThread>, activeThread: DapThread?): DapXSuspendContext {
    val firstThread = threads.firstOrNull()
    return DefaultDapXSuspendContext(this, commandProcessor, listOfNotNull(firstThread), firstThread)
  }

  /**
   * Each frame receives the notebook file and the handler so it can turn its source path into a
   * notebook line.
   */
  override fun createStackFrame(commandProcessor: DapCommandProcessor, thread: DapThread, frame: DapStackFrame): XStackFrame =
    JupyterDapXStackFrame(this, commandProcessor, thread, frame, notebookFile, breakpointHandler)
}

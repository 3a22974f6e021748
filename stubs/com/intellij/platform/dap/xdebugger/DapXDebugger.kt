// Stand-in for the IDE host.
package com.intellij.platform.dap.xdebugger

import com.intellij.openapi.vfs.*
import com.intellij.platform.dap.*
import com.intellij.xdebugger.*
import com.intellij.xdebugger.frame.*

enum class DapXDebugSessionState { NotStarted, Connecting, Running, Stopped }

typealias DapXDebuggerPresentationFactory = DefaultDapXDebuggerPresentationFactory

open class DefaultDapXDebuggerPresentationFactory {
  open fun createSuspendContext(commandProcessor: DapCommandProcessor, threads: List<DapThread>, activeThread: DapThread?): DapXSuspendContext =
    DefaultDapXSuspendContext(this, commandProcessor, threads, activeThread)

  open fun createStackFrame(commandProcessor: DapCommandProcessor, thread: DapThread, frame: DapStackFrame): XStackFrame =
    DefaultDapXStackFrame(this, commandProcessor, thread, frame)
}

abstract class DapXSuspendContext(val threads: List<DapThread>, val activeThread: DapThread?) : XSuspendContext()

class DefaultDapXSuspendContext(factory: DapXDebuggerPresentationFactory, commandProcessor: DapCommandProcessor, threads: List<DapThread>,
                                activeThread: DapThread?) : DapXSuspendContext(threads, activeThread)

open class DefaultDapXStackFrame(factory: DapXDebuggerPresentationFactory, commandProcessor: DapCommandProcessor, val thread: DapThread,
                                 val frame: DapStackFrame) : XStackFrame() {
  /**
   * IntelliJ's VirtualFile is abstract and cannot be built from a path string; real code looks
   * files up through a file system such as LocalFileSystem.
   */
  override fun getSourcePosition(): XSourcePosition? = frame.source?.let { XDebuggerUtil.getInstance().createPosition(VirtualFile(it.path), frame.startPosition.line - 1) }
}

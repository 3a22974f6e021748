// Stand-in for the IDE host: how DAP threads and frames are presented to the debugger.
package com.intellij.platform.dap.xdebugger

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.dap.DapCommandProcessor
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapThread
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext

enum class DapXDebugSessionState { NotStarted, Connecting, Running, Stopped }

interface DapXDebuggerPresentationFactory {
  fun createSuspendContext(commandProcessor: DapCommandProcessor, threads: List<DapThread>, activeThread: DapThread?): DapXSuspendContext

  fun createStackFrame(commandProcessor: DapCommandProcessor, thread: DapThread, frame: DapStackFrame): XStackFrame
}

open class DefaultDapXDebuggerPresentationFactory : DapXDebuggerPresentationFactory {
  override fun createSuspendContext(commandProcessor: DapCommandProcessor, threads: List<DapThread>, activeThread: DapThread?): DapXSuspendContext =
    DefaultDapXSuspendContext(this, commandProcessor, threads, activeThread)

  override fun createStackFrame(commandProcessor: DapCommandProcessor, thread: DapThread, frame: DapStackFrame): XStackFrame =
    DefaultDapXStackFrame(this, commandProcessor, thread, frame)
}

abstract class DapXSuspendContext(val threads: List<DapThread>, val activeThread: DapThread?) : XSuspendContext()

class DefaultDapXSuspendContext(factory: DapXDebuggerPresentationFactory, commandProcessor: DapCommandProcessor, threads: List<DapThread>, activeThread: DapThread?) :
  DapXSuspendContext(threads, activeThread)

open class DefaultDapXStackFrame(factory: DapXDebuggerPresentationFactory, commandProcessor: DapCommandProcessor, val thread: DapThread, val frame: DapStackFrame) : XStackFrame() {
  override fun getSourcePosition(): XSourcePosition? =
    frame.source?.let { XDebuggerUtil.getInstance().createPosition(VirtualFile(it.path), frame.startPosition.line - 1) }
}

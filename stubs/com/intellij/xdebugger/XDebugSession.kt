// Stand-in for the IDE host.
package com.intellij.xdebugger

import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.*
import com.intellij.xdebugger.breakpoints.*
import com.intellij.xdebugger.frame.*
import java.util.concurrent.*
import java.util.concurrent.atomic.*

class XSourcePosition(val file: VirtualFile, val line: Int)

/**
 * Here a plain object whose getInstance returns itself, whereas IntelliJ's XDebuggerUtil is an
 * abstract class whose getInstance returns an application service.
 */
object XDebuggerUtil {
  fun getInstance() = this
  fun createPosition(file: VirtualFile, line: Int) = XSourcePosition(file, line)
}

abstract class XDebugProcess(val session: XDebugSession) {
  open fun checkCanInitBreakpoints() = true
  open fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = emptyArray()
  open fun sessionInitialized() {}
  abstract fun resume(context: XSuspendContext)
  abstract fun stop()
}

interface XDebugSessionListener {
  fun sessionPaused(session: XDebugSession) {}
  fun errorReported(session: XDebugSession, message: String) {}
}

class XDebuggerManager {
  val listeners = CopyOnWriteArrayList<XDebugSessionListener>()
  val breakpoints = CopyOnWriteArrayList<XLineBreakpoint<*>>()
  val sessions = CopyOnWriteArrayList<XDebugSession>()

  fun removeBreakpoint(breakpoint: XLineBreakpoint<*>) {
    breakpoints -= breakpoint
    sessions.forEach { it.handlerOf(breakpoint)?.unregisterBreakpoint(breakpoint, false) }
  }

  companion object {
    fun getInstance(project: Project): XDebuggerManager = project.service()
  }
}

/**
 * IntelliJ's XDebugSession is an interface implemented by the platform; this stub is a concrete
 * class that only stores the suspend context and notifies listeners.
 */
class XDebugSession(val project: Project) {
  lateinit var debugProcess: XDebugProcess
  var suspendContext: XSuspendContext? = null
  private val stopped = AtomicBoolean()
  private val manager = XDebuggerManager.getInstance(project)

  fun start(process: XDebugProcess) {
    debugProcess = process
    manager.sessions += this
    process.sessionInitialized()
    initBreakpoints()
  }

  fun initBreakpoints() {
    if (debugProcess.checkCanInitBreakpoints()) manager.breakpoints.forEach { handlerOf(it)?.registerBreakpoint(it) }
  }

  @Suppress("UNCHECKED_CAST")
  internal fun handlerOf(breakpoint: XLineBreakpoint<*>) =
    debugProcess.getBreakpointHandlers().find { it.breakpointTypeClass.isInstance(breakpoint.type) } as XBreakpointHandler<XLineBreakpoint<*>>?

  fun positionReached(context: XSuspendContext) {
    suspendContext = context
    manager.listeners.forEach { it.sessionPaused(this) }
  }

  fun resume() = suspendContext?.let { suspendContext = null; debugProcess.resume(it) }

  fun reportError(message: String) = manager.listeners.forEach { it.errorReported(this, message) }

  fun stop() {
    if (!stopped.compareAndSet(false, true)) return
    manager.sessions -= this
    debugProcess.stop()
  }
}

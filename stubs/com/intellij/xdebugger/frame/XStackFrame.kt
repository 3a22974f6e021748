// Stand-in for the IDE host.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.*

abstract class XStackFrame {
  open fun getSourcePosition(): XSourcePosition? = null
}

abstract class XSuspendContext {
  /**
   * IntelliJ's XSuspendContext has no frames list; frames come from
   * XExecutionStack.computeStackFrames.
   */
  var frames: List<XStackFrame> = emptyList()
}

// Stand-in for the IDE host: frames and suspend contexts.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.*

abstract class XStackFrame {
  open fun getSourcePosition(): XSourcePosition? = null
}

abstract class XSuspendContext {
  var frames: List<XStackFrame> = emptyList()
}

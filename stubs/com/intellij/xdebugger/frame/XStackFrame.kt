// Stand-in for the IDE host: stack frames and the suspend context holding them.
package com.intellij.xdebugger.frame

import com.intellij.xdebugger.XSourcePosition

abstract class XStackFrame {
  open fun getSourcePosition(): XSourcePosition? = null
}

abstract class XSuspendContext {
  var frames: List<XStackFrame> = emptyList()
}

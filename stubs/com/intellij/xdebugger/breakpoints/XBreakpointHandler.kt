// Stand-in for the IDE host.
package com.intellij.xdebugger.breakpoints

import com.intellij.xdebugger.*

abstract class XLineBreakpointType<P>

class XExpression(val expression: String)

/**
 * IntelliJ's XLineBreakpoint is an interface; this stub is a plain class holding fixed values.
 */
class XLineBreakpoint<P>(val type: XLineBreakpointType<P>, val sourcePosition: XSourcePosition?, val conditionExpression: XExpression? = null)

abstract class XBreakpointHandler<B>(val breakpointTypeClass: Class<out XLineBreakpointType<*>>) {
  abstract fun registerBreakpoint(breakpoint: B)

  abstract fun unregisterBreakpoint(breakpoint: B, temporary: Boolean)
}

// Stand-in for the IDE host: the line breakpoint type of notebook cells.
package com.intellij.jupyter.py.debugger

import com.intellij.xdebugger.breakpoints.XLineBreakpointType

class JupyterLineBreakpointType : XLineBreakpointType<Nothing>()

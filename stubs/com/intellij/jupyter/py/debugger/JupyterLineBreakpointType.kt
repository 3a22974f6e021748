// Stand-in for the IDE host.
package com.intellij.jupyter.py.debugger

import com.intellij.xdebugger.breakpoints.*

class JupyterLineBreakpointType : XLineBreakpointType<Nothing>()

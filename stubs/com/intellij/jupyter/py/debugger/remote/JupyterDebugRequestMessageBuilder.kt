// Stand-in for the IDE host.
package com.intellij.jupyter.py.debugger.remote

import com.fasterxml.jackson.databind.node.*
import com.intellij.jupyter.core.jupyter.connections.execution.message.*

class JupyterDebugRequestMessageBuilder(private val request: ObjectNode, sessionId: String) {
  fun build(): JupyterMessage = JupyterMessage("debug_request", request)
}

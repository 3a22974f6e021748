// Stand-in for the IDE host: wraps a DAP request in a Jupyter debug_request message.
package com.intellij.jupyter.py.debugger.remote

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

class JupyterDebugRequestMessageBuilder(private val request: ObjectNode, private val sessionId: String) {
  fun build(): JupyterMessage = JupyterMessage("debug_request", request, sessionId)
}

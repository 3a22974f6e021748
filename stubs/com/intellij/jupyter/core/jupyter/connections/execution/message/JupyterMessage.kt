// Stand-in for the IDE host: a Jupyter message.
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode

class JupyterMessage(val msgType: String, val messageContent: ObjectNode, val session: String)

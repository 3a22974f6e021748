// Stand-in for the IDE host.
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.*

class JupyterMessage(val msgType: String, val messageContent: ObjectNode)

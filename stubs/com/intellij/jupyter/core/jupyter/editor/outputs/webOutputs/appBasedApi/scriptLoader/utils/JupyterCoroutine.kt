// Stand-in for the IDE host.
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import kotlinx.coroutines.*

object JupyterCoroutine {
  object Utils {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  }
}

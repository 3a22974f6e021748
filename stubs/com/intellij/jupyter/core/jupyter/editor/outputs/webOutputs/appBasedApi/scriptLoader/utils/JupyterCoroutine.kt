// Stand-in for the IDE host: the Jupyter plug-in's application-wide coroutine scope.
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object JupyterCoroutine {
  object Utils {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  }
}

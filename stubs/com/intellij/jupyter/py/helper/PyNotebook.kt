// Stand-in for the IDE host.
package com.intellij.jupyter.py.helper

import com.intellij.jupyter.core.*
import com.intellij.jupyter.core.core.impl.file.*
import java.io.*

val BackedNotebookVirtualFile.isPyNotebook: Boolean
  get() {
    val metadata = jackson.readTree(File(file.path)).path("metadata")
    return (metadata.path("kernelspec").path("language").textValue() ?: metadata.path("language_info").path("name").textValue()) == "python"
  }

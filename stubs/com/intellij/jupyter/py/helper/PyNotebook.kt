// Stand-in for the IDE host: whether a notebook's kernel language is Python.
package com.intellij.jupyter.py.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jackson
import java.io.File

val BackedNotebookVirtualFile.isPyNotebook: Boolean
  get() {
    val metadata = jackson.readTree(File(file.path)).path("metadata")
    return (metadata.path("kernelspec").path("language").textValue() ?: metadata.path("language_info").path("name").textValue()) == "python"
  }

// Stand-in for the IDE host.
package com.intellij.openapi.fileEditor

import com.intellij.jupyter.core.*
import com.intellij.openapi.vfs.*
import java.io.*
import java.util.concurrent.*

class Document(val lines: List<String>)

object FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  fun getInstance() = this

  // The first read is cached for good; unlike the platform, later changes to the file are never
  // read.
  fun getDocument(file: VirtualFile): Document? = documents.computeIfAbsent(file) {
    Document(jackson.readTree(File(file.path))["cells"].filter { it["cell_type"].asText() == "code" }.flatMap { cell ->
      val source = cell["source"]
      listOf("#%%") + (if (source.isArray) source.joinToString("") { it.asText() } else source.asText()).removeSuffix("\n").split("\n")
    })
  }
}

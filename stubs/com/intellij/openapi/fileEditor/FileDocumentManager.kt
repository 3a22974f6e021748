// Stand-in for the IDE host: a notebook's document, its code cells each under a "#%%" marker line.
package com.intellij.openapi.fileEditor

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class Document(val lines: List<String>)

class FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  fun getDocument(file: VirtualFile): Document? = documents.computeIfAbsent(file) {
    val cells = ObjectMapper().readTree(File(file.path))["cells"].filter { it["cell_type"].asText() == "code" }
    Document(cells.flatMap { cell ->
      val source = cell["source"]
      listOf("#%%") + (if (source.isArray) source.joinToString("") { it.asText() } else source.asText()).removeSuffix("\n").split("\n")
    })
  }

  companion object {
    private val instance = FileDocumentManager()

    fun getInstance(): FileDocumentManager = instance
  }
}

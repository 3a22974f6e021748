// Stand-in for the IDE host: the cells of a notebook document, and pointers to them.
package com.intellij.notebooks.visualization

import com.intellij.openapi.fileEditor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class NotebookCellLines(val intervals: List<Interval>) {
  class Interval(val ordinal: Int, val lines: IntRange, val firstContentLine: Int) {
    fun getContentText(file: VirtualFile): String =
      FileDocumentManager.getInstance().getDocument(file)!!.lines.subList(firstContentLine, lines.last + 1).joinToString("\n")
  }

  fun getCellByLineNumber(line: Int): Interval? = intervals.find { line in it.lines }

  companion object {
    fun get(document: Document): NotebookCellLines {
      val markers = document.lines.indices.filter { document.lines[it] == "#%%" }
      return NotebookCellLines(markers.mapIndexed { ordinal, marker ->
        Interval(ordinal, marker until (markers.getOrNull(ordinal + 1) ?: document.lines.size), marker + 1)
      })
    }
  }
}

fun interface NotebookIntervalPointer {
  fun get(): NotebookCellLines.Interval?
}

class NotebookIntervalPointerFactory(private val document: Document) {
  private val pointers = ConcurrentHashMap<Int, NotebookIntervalPointer>()

  fun getForOrdinalIfExists(ordinal: Int): NotebookIntervalPointer? =
    if (ordinal !in NotebookCellLines.get(document).intervals.indices) null
    else pointers.computeIfAbsent(ordinal) { NotebookIntervalPointer { NotebookCellLines.get(document).intervals.getOrNull(ordinal) } }

  companion object {
    private val factories = ConcurrentHashMap<Document, NotebookIntervalPointerFactory>()

    fun get(project: Project, document: Document): NotebookIntervalPointerFactory = factories.computeIfAbsent(document, ::NotebookIntervalPointerFactory)
  }
}

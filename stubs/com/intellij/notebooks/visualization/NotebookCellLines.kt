// Stand-in for the IDE host.
package com.intellij.notebooks.visualization

import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.*
import java.util.concurrent.*

class NotebookCellLines(val intervals: List<Interval>) {
  class Interval(val ordinal: Int, val lines: IntRange, val firstContentLine: Int) {
    fun getContentText(file: VirtualFile) = FileDocumentManager.getDocument(file)!!.lines.subList(firstContentLine, lines.last + 1).joinToString("\n")
  }

  fun getCellByLineNumber(line: Int) = intervals.find { line in it.lines }

  companion object {
    fun get(document: Document): NotebookCellLines {
      val markers = document.lines.indices.filter { document.lines[it] == "#%%" }
      return NotebookCellLines(markers.mapIndexed { i, marker -> Interval(i, marker until (markers.getOrNull(i + 1) ?: document.lines.size), marker + 1) })
    }
  }
}

fun interface NotebookIntervalPointer {
  fun get(): NotebookCellLines.Interval?
}

class NotebookIntervalPointerFactory(private val document: Document) {
  private val pointers = ConcurrentHashMap<Int, NotebookIntervalPointer>()

  /**
   * Here a pointer looks its cell up again by ordinal on each get, so inserting or removing a cell
   * above shifts it to another cell; the platform's pointers follow their own cell and return null
   * once it is removed.
   */
  fun getForOrdinalIfExists(ordinal: Int) = if (ordinal !in NotebookCellLines.get(document).intervals.indices) null
    else pointers.computeIfAbsent(ordinal) { NotebookIntervalPointer { NotebookCellLines.get(document).intervals.getOrNull(ordinal) } }

  companion object {
    private val factories = ConcurrentHashMap<Document, NotebookIntervalPointerFactory>()

    fun get(project: Project, document: Document) = factories.computeIfAbsent(document, ::NotebookIntervalPointerFactory)!!
  }
}

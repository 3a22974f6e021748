/*
 * Exercises the DAP debug provider end to end: choosing it by the jupyter.debug.dap property and
 * the notebook language, running a debugged cell, breakpoint stops, failure reporting, and the
 * adapter handle's message framing. Each test writes a temporary .ipynb and constructs its
 * JupyterNotebookSession, so that forFile can find it. It then debugs cells through debug(), which
 * brackets createDebugSession with the session manager's start and await. The listener added in
 * init records every stop as its 0-based line and thread count, runs beforeResume and resumes, so
 * tests check stops and errors only afterwards.
 */
package com.intellij.jupyter.py.dap

import com.intellij.jupyter.core.*
import com.intellij.jupyter.core.core.impl.file.*
import com.intellij.jupyter.core.executor.*
import com.intellij.jupyter.core.jupyter.connections.execution.core.*
import com.intellij.jupyter.core.jupyter.debugger.common.*
import com.intellij.jupyter.py.dap.impl.*
import com.intellij.jupyter.py.dap.protocol.*
import com.intellij.jupyter.py.debugger.*
import com.intellij.jupyter.py.debugger.common.*
import com.intellij.notebooks.visualization.*
import com.intellij.openapi.application.*
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.*
import com.intellij.openapi.util.registry.*
import com.intellij.openapi.vfs.*
import com.intellij.platform.dap.*
import com.intellij.platform.dap.xdebugger.*
import com.intellij.xdebugger.*
import com.intellij.xdebugger.breakpoints.*
import java.io.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

@Timeout(60)
class JupyterPyDapTest {
  private val project = Project()
  // single() fails every test of the class if plugin.xml lists no provider or more than one.
  private val provider = ExtensionPointName<JupyterPyDebugRunnerProvider>("com.intellij.jupyter.py.debugRunnerProvider").extensionList.single()
  private val stops = mutableListOf<Pair<Int?, Int>>()
  private val errors = mutableListOf<String>()
  // Runs inside sessionPaused before the resume, so a test can change breakpoints while the
  // session is stopped.
  private var beforeResume = {}
  private val manager = JupyterDebugSessionManager.getInstance(project)

  companion object {
    // kotlinx.coroutines reads these properties only when it creates its default scheduler, so
    // they are set in the companion init, before any test can use Dispatchers.Default: one core
    // worker that retires after one idle second.
    init {
      System.setProperty("kotlinx.coroutines.scheduler.keep.alive.sec", "1")
      System.setProperty("kotlinx.coroutines.scheduler.core.pool.size", "1")
    }
  }

  init {
    XDebuggerManager.getInstance(project).listeners += object : XDebugSessionListener {
      override fun sessionPaused(session: XDebugSession) {
        val context = session.suspendContext as DapXSuspendContext
        // first() throws NoSuchElementException on a stop with no frames.
        stops += context.frames.first().getSourcePosition()?.line to context.threads.size
        beforeResume()
        session.resume()
      }

      override fun errorReported(session: XDebugSession, message: String) {
        errors += message
      }
    }
  }

  // Each call writes a new temp file of code cells, in order, under the given kernelspec language,
  // so notebooks never share sessions or cached documents.
  private fun notebook(vararg cells: String, language: String = "python") = BackedNotebookVirtualFile(VirtualFile(File.createTempFile("notebook", ".ipynb").apply {
    writeText(jackson.writeValueAsString(mapOf("cells" to cells.map { mapOf("cell_type" to "code", "source" to it) },
                                               "metadata" to mapOf("kernelspec" to mapOf("language" to language)))))
  }.path))

  // The ordinal is 0-based; the !! throws if the notebook has fewer cells.
  private fun cell(notebook: BackedNotebookVirtualFile, ordinal: Int) =
    NotebookIntervalPointerFactory.get(project, FileDocumentManager.getDocument(notebook.file)!!).getForOrdinalIfExists(ordinal)!!

  // forFile throws unless the test has already constructed a JupyterNotebookSession for this
  // notebook.
  private suspend fun debug(notebook: BackedNotebookVirtualFile, ordinal: Int) {
    manager.debugInSessionStarted(JupyterDebugSessionPath(notebook))
    provider.createDebugSession(project, notebook, cell(notebook, ordinal), JupyterNotebookSession.forFile(notebook))
    manager.awaitDebugInSessionFinished(JupyterDebugSessionPath(notebook))
  }

  @Test
  fun `the DAP debugger is offered for Python notebooks with the flag on only`() {
    val python = notebook("x = 1")
    val session = JupyterNotebookSession(python)
    // The flag is a JVM-wide system property, so it is cleared first to keep the result
    // independent of earlier tests.
    System.clearProperty("jupyter.debug.dap")
    assertFalse(provider.isSuitable(session, null, python))
    System.setProperty("jupyter.debug.dap", "true")
    assertTrue(provider.isSuitable(session, null, python))
    // An R kernelspec is refused even with the flag on.
    assertFalse(provider.isSuitable(session, null, notebook("x <- 1", language = "R")))
  }

  @Test
  fun `debugging a cell runs it and ends the session`() = runBlocking {
    val notebook = notebook("print(6 * 7)")
    val output = StringBuffer()
    JupyterNotebookSession(notebook).registerCallback(object : JupyterExecutionCallback {
      override fun onOutput(text: String) { output.append(text) }
    })
    debug(notebook, 0)
    // print adds the newline, so the stream output is exactly "42\n".
    assertEquals("42\n", output.toString())
    assertEquals(listOf<String>(), errors)
  }

  @Test
  fun `breakpoints stop in cells debugged so far, at their notebook line, until removed`() = runBlocking {
    val notebook = notebook("def f(x):\n    return x + 1", "f(1)\nf(2)")
    JupyterNotebookSession(notebook)
    val inF = XLineBreakpoint(JupyterLineBreakpointType(), XSourcePosition(notebook.file, 2))
    XDebuggerManager.getInstance(project).breakpoints += listOf(inF, XLineBreakpoint(JupyterLineBreakpointType(), XSourcePosition(notebook.file, 4)))
    // Cell 0 runs outside the debugger, so f exists before cell 1 is debugged.
    JupyterExecutionManager.getInstance(project, notebook).runCells(listOf(cell(notebook, 0))).awaitAll()
    debug(notebook, 1)
    debug(notebook, 0)
    beforeResume = { if (stops.last().first == 2) XDebuggerManager.getInstance(project).removeBreakpoint(inF) }
    debug(notebook, 1)
    assertEquals(listOf(4 to 1, 4 to 1, 2 to 1), stops)
  }

  @Test
  fun `failures are reported`() = runBlocking<Unit> {
    // Cell 0 raises ZeroDivisionError; cell 1 ends the kernel process with os._exit, which is
    // expected to be reported as a stopped session.
    val notebook = notebook("1 / 0", "import os; os._exit(1)")
    JupyterNotebookSession(notebook)
    debug(notebook, 0)
    debug(notebook, 1)
    assertEquals(listOf("Failed to execute cell: ZeroDivisionError: division by zero", "Notebook session was stopped"), errors)

    manager.debugInSessionStarted(JupyterDebugSessionPath(notebook))
    // Thread.sleep blocks the single EDT thread for 500 ms, so any work queued on Dispatchers.EDT
    // waits behind it.
    launch(Dispatchers.EDT) { Thread.sleep(500) }
    assertThrows(TimeoutCancellationException::class.java) {
      runBlocking { withTimeout(100) { provider.createDebugSession(project, notebook, cell(notebook, 0), JupyterNotebookSession.forFile(notebook)) } }
    }
    // Although the start was cancelled, the manager must already have been told the debug
    // finished: this await has to return within 100 ms.
    withTimeout(100) { manager.awaitDebugInSessionFinished(JupyterDebugSessionPath(notebook)) }
  }

  @Test
  fun `the handle frames requests and replies by their UTF-8 bytes`() = runBlocking {
    val notebook = notebook("x = 1")
    // The handle is driven directly by a DapDebugSession, with no runner or XDebugSession.
    val profile = JupyterPythonDapRunProfile(notebook, cell(notebook, 0), JupyterNotebookSession(notebook))
    val handle = JupyterDebugAdapterHandle(project, profile)
    val dap = DapDebugSession(handle, this)
    dap.sendRequest("initialize")
    // Each "café " is 5 chars but 6 UTF-8 bytes, so the code is 2006 chars and 2406 bytes; framing
    // by chars would cut or overrun the message.
    val code = "s = '${"café ".repeat(400)}'"
    // The three dumpCell requests run concurrently so their traffic can interleave; awaitAll keeps
    // results in list order, so paths[0] belongs to code.
    val paths = listOf(code, "t = 1", "u = 2").map { async { dap.dumpCell(it).sourcePath } }.awaitAll()
    delay(5000) // idle while the pool threads that wrote the replies retire
    // Reading the first dumped file back must return the exact code, so the long multibyte request
    // and reply both crossed intact.
    assertEquals(code, dap.sendRequest("source", mapOf("source" to mapOf("path" to paths[0])))["content"].asText())
    dap.disconnect()
  }
}

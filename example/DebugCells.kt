// The host's part: opens a notebook, starts its kernel, sets line breakpoints and debugs cells through the provider that
// plugin.xml lists, printing each stop, error and output. Args: notebook.ipynb, cells (from 1), breakpoint lines (from 1).
import com.intellij.jupyter.core.core.impl.file.*
import com.intellij.jupyter.core.jupyter.connections.execution.core.*
import com.intellij.jupyter.core.jupyter.debugger.common.*
import com.intellij.jupyter.py.debugger.*
import com.intellij.jupyter.py.debugger.common.*
import com.intellij.notebooks.visualization.*
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.*
import com.intellij.openapi.util.registry.*
import com.intellij.openapi.vfs.*
import com.intellij.xdebugger.*
import com.intellij.xdebugger.breakpoints.*
import java.io.*
import kotlinx.coroutines.*

fun main(args: Array<String>): Unit = runBlocking {
  // Constructing the session starts its kernel process and makes it the session that
  // JupyterNotebookSession.forFile returns for this notebook.
  val project = Project()
  val notebook = BackedNotebookVirtualFile(VirtualFile(File(args[0]).absolutePath))
  val document = FileDocumentManager.getDocument(notebook.file)!!
  val pointers = NotebookIntervalPointerFactory.get(project, document)
  val manager = JupyterDebugSessionManager.getInstance(project)
  val session = JupyterNotebookSession(notebook)
  // Stream output is printed as it arrives; the callback is never disposed, so it stays registered
  // for the whole run.
  session.registerCallback(object : JupyterExecutionCallback {
    override fun onOutput(text: String) = print(text)
  })
  val debugger = XDebuggerManager.getInstance(project)
  for (line in args.getOrElse(2) { "" }.split(",").filter { it.isNotBlank() })
    debugger.breakpoints += XLineBreakpoint(JupyterLineBreakpointType(), XSourcePosition(notebook.file, line.trim().toInt() - 1))
  debugger.listeners += object : XDebugSessionListener {
    override fun sessionPaused(session: XDebugSession) {
      // Only the top frame is reported; with no frame or no position, both the line and its text
      // print as null.
      val line = session.suspendContext!!.frames.firstOrNull()?.getSourcePosition()?.line
      println("stopped at line ${line?.plus(1)}: ${line?.let(document.lines::get)}")
      // Resuming at once makes every breakpoint a report only, so each cell still runs to its end.
      session.resume()
    }

    override fun errorReported(session: XDebugSession, message: String) = println("error: $message")
  }
  // The first plugin.xml extension that accepts this session and notebook is used; the null is the
  // sdk argument.
  val provider = ExtensionPointName<JupyterPyDebugRunnerProvider>("com.intellij.jupyter.py.debugRunnerProvider").extensionList
    .find { it.isSuitable(session, null, notebook) }
  if (provider == null) println("No DAP debugger is offered for ${notebook.file.name}")
  else for (cell in args[1].split(",")) {
    println("debugging cell $cell")
    val path = JupyterDebugSessionPath(notebook)
    // Marking the path as started before creating the session gives the await a deferred to wait
    // on; without it the await returns at once and the next cell could start early.
    manager.debugInSessionStarted(path)
    provider.createDebugSession(project, notebook, pointers.getForOrdinalIfExists(cell.trim().toInt() - 1)!!, session)
    manager.awaitDebugInSessionFinished(path)
  }
  session.shutdown()
  // Ends the JVM outright, whatever threads are still running.
  System.exit(0)
}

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
  val project = Project()
  val notebook = BackedNotebookVirtualFile(VirtualFile(File(args[0]).absolutePath))
  val lines = FileDocumentManager.getDocument(notebook.file)!!.lines
  val session = JupyterNotebookSession(notebook)
  session.registerCallback(object : JupyterExecutionCallback {
    override fun onOutput(text: String) = print(text)
  })
  val debugger = XDebuggerManager.getInstance(project)
  for (line in args.getOrElse(2) { "" }.split(",").filter { it.isNotBlank() })
    debugger.breakpoints += XLineBreakpoint(JupyterLineBreakpointType(), XSourcePosition(notebook.file, line.trim().toInt() - 1))
  debugger.listeners += object : XDebugSessionListener {
    override fun sessionPaused(session: XDebugSession) {
      val line = session.suspendContext!!.frames.firstOrNull()?.getSourcePosition()?.line
      println(if (line == null) "stopped outside the notebook" else "stopped at line ${line + 1}: ${lines[line]}")
      session.resume()
    }

    override fun errorReported(session: XDebugSession, message: String) = println("error: $message")
  }
  val provider = ExtensionPointName<JupyterPyDebugRunnerProvider>("com.intellij.jupyter.py.debugRunnerProvider").extensionList
    .find { it.isSuitable(session, null, notebook) }
  if (provider == null) println("No DAP debugger is offered for ${notebook.file.name}")
  else for (cell in args[1].split(",")) {
    println("debugging cell $cell")
    val path = JupyterDebugSessionPath(notebook)
    JupyterDebugSessionManager.getInstance(project).debugInSessionStarted(path)
    provider.createDebugSession(project, notebook, NotebookIntervalPointerFactory.get(project, FileDocumentManager.getDocument(notebook.file)!!)
      .getForOrdinalIfExists(cell.trim().toInt() - 1)!!, session)
    JupyterDebugSessionManager.getInstance(project).awaitDebugInSessionFinished(path)
  }
  session.shutdown()
  System.exit(0)
}

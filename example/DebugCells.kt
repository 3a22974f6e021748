// The host's part, and no more: opens a notebook, starts its kernel, sets line breakpoints, and debugs cells through
// the provider that plugin.xml lists. Usage: DebugCells <notebook.ipynb> <cells, from 1, comma-separated> [breakpoint lines, from 1]
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionPath
import com.intellij.jupyter.py.debugger.JupyterLineBreakpointType
import com.intellij.jupyter.py.debugger.common.JupyterPyDebugRunnerProvider
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>): Unit = runBlocking {
  val project = Project()
  val notebook = BackedNotebookVirtualFile(VirtualFile(File(args[0]).absolutePath))
  val document = FileDocumentManager.getInstance().getDocument(notebook.file)!!
  val session = JupyterNotebookSession(notebook)
  session.registerCallback(object : JupyterExecutionCallback {
    override fun onOutput(text: String) = print(text)
  })
  val debugger = XDebuggerManager.getInstance(project)
  args.getOrNull(2)?.split(",")?.forEach {
    debugger.breakpoints += XLineBreakpoint(JupyterLineBreakpointType(), XSourcePosition(notebook.file, it.trim().toInt() - 1))
  }
  debugger.listeners += object : XDebugSessionListener {
    override fun sessionPaused(session: XDebugSession) {
      val line = session.suspendContext!!.frames.firstOrNull()?.getSourcePosition()?.line
      println(if (line == null) "stopped outside the notebook" else "stopped at line ${line + 1}: ${document.lines[line]}")
      session.resume()
    }

    override fun errorReported(session: XDebugSession, message: String) = println("error: $message")
  }
  val provider = JupyterPyDebugRunnerProvider.EP_NAME.extensionList.find { it.isSuitable(session, null, notebook) }
  if (provider == null) println("No DAP debugger is offered for ${notebook.file.name}")
  else for (cell in args[1].split(",")) {
    println("debugging cell $cell")
    val path = JupyterDebugSessionPath(notebook)
    JupyterDebugSessionManager.getInstance(project).debugInSessionStarted(path)
    val pointer = NotebookIntervalPointerFactory.get(project, document).getForOrdinalIfExists(cell.trim().toInt() - 1)!!
    provider.createDebugSession(project, notebook, pointer, session)
    JupyterDebugSessionManager.getInstance(project).awaitDebugInSessionFinished(path)
  }
  session.shutdown()
  exitProcess(0)
}

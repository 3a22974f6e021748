/*
 * Runs one notebook cell under the Python DAP debugger and ends the debug session when that cell
 * finishes. After the base session initializes, a coroutine waits for the session to leave its
 * startup states. It then records the cell's text, sends breakpoints and runs the cell through the
 * notebook's execution manager. isInited gates breakpoint initialization until the cell has been
 * registered. A listener stops debugging if the notebook session behind this run is deleted.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.execution.ExecutionResult
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.ui.toPresentableText
import com.intellij.jupyter.py.dap.JupyterDebugExecutedCellStore
import com.intellij.jupyter.py.dap.JupyterPyDapBundle
import com.intellij.jupyter.py.debugger.JupyterLineBreakpointType
import com.intellij.openapi.application.readAction
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.xdebugger.DapXDebugSessionState
import com.intellij.platform.dap.xdebugger.DefaultDapXDebuggerPresentationFactory
import com.intellij.python.dap.xdebugger.PythonDapDebugProcess
import com.intellij.util.asDisposable
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class JupyterPythonDapDebugProcess(
  val debugSession: XDebugSession,
  dapDebugSession: DapDebugSession,
  val xDebugProcessScope: CoroutineScope,
  globalScope: CoroutineScope,
  debugAdapterDescriptor: DebugAdapterDescriptor<*>,
  executionEnvironment: ExecutionEnvironment,
  executionResult: ExecutionResult?,
  startRequestType: DapStartRequest,
  startRequestArguments: Map<String, Any>,
  val jupyterState: JupyterDapDebugRunState,
) : PythonDapDebugProcess(
  debugSession,
  dapDebugSession,
  xDebugProcessScope,
  globalScope,
  debugAdapterDescriptor,
  executionEnvironment,
  executionResult,
  startRequestType,
  startRequestArguments,
  jupyterState
) {
  /**
   * Becomes true only inside the cell-executor coroutine, after the cell is registered and the
   * handler dumped; checkCanInitBreakpoints returns it.
   */
  val isInited = AtomicBoolean(false)

  private val notInitedSessionState = setOf(DapXDebugSessionState.NotStarted, DapXDebugSessionState.Connecting)

  /**
   * The single handler instance, shared by the presentation factory and getBreakpointHandlers.
   */
  private val breakpointHandler: JupyterPyDapExceptionBreakpointHandler by lazy {
    JupyterPyDapExceptionBreakpointHandler(JupyterLineBreakpointType::class.java, this)
  }

  override val presentationFactory: DefaultDapXDebuggerPresentationFactory =
    JupyterDapXDebuggerPresentationFactory(jupyterState.notebookVirtualFile.file, breakpointHandler)

  override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = arrayOf(breakpointHandler)

  override fun checkCanInitBreakpoints(): Boolean = isInited.get()

  override fun sessionInitialized() {
    super.sessionInitialized()
    xDebugProcessScope.launch(CoroutineName("Jupyter-CellExecutor")) {
      // Wait until the session has left its startup states
      val state = sessionState.first { it !in notInitedSessionState }

      // If the session went straight to Stopped without connecting, the cell is never run or
      // registered.
      if (state == DapXDebugSessionState.Stopped) return@launch

      // The cell pointer must still resolve here, because of the non-null assertion inside the
      // read action.
      val cellText = readAction {
        // Get content of the cell under debugging
        jupyterState.cellPointer.get()!!.getContentText(jupyterState.notebookVirtualFile.file)
      }

      val cellStore = JupyterDebugExecutedCellStore.getForFile(jupyterState.notebookVirtualFile)
      // The text is stored before breakpoints are dumped or sent, so it reflects the cell as it
      // was when debugging started.
      cellStore.register(jupyterState.cellPointer, cellText)

      breakpointHandler.dumpAll()

      // Set before initBreakpoints, so checkCanInitBreakpoints returns true during that call.
      isInited.set(true)

      debugSession.initBreakpoints()
      // Breakpoints are sent by commands: waiting for the processor to get past them lets them reach the kernel before the cell runs.
      dapDebugSession.commandProcessor.submitCommandAsync {}.await()

      val executionManager = JupyterExecutionManager.getInstance(debugSession.project, jupyterState.notebookVirtualFile)
      // Stops this debug session when its notebook session goes away, rather than waiting for the
      // cell run to fail.
      val listener = /* register in the disposable */ object : JupyterExecutionListener {
        override suspend fun sessionDeleted(session: JupyterNotebookSession) {
          // Deletion of any other notebook session is ignored.
          if (session == jupyterState.notebookSession) {
            debugSession.reportError(JupyterPyDapBundle.message("notification.content.notebook.session.was.stopped"))
            debugSession.stop()
          }
        }
      }
      // Registration is tied to the debug process scope, so the listener is removed when that
      // scope ends.
      JupyterExecutionListener.register(xDebugProcessScope.asDisposable(), listener)
      try {
        // Only the debugged cell is submitted, and the coroutine suspends until every deferred
        // result completes.
        executionManager.runCells(listOf(jupyterState.cellPointer)).awaitAll()
      }
      catch (t: CancellationException) {
        // Cancellation is rethrown so the coroutine cancels normally and is not reported as a
        // failed cell.
        throw t
      }
      catch (e: Throwable) {
        // For an exception with a null message, the text from toPresentableText is shown instead.
        val message = e.message ?: e.toPresentableText()
        debugSession.reportError(JupyterPyDapBundle.message("notification.content.failed.to.execute.cell", message))
      }
      finally {
        // Runs after success, failure or cancellation alike, so the debug session always ends once
        // the cell run is over.
        debugSession.stop()
      }
    }
  }
}

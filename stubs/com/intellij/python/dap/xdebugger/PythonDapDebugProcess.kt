// Stand-in for the IDE host: the DAP debug process for Python, starting the adapter and handling its stops.
package com.intellij.python.dap.xdebugger

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.DapCommandContext
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapSource
import com.intellij.platform.dap.DapStackFrame
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DapThread
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.TextPosition
import com.intellij.platform.dap.xdebugger.DapXDebugSessionState
import com.intellij.platform.dap.xdebugger.DapXSuspendContext
import com.intellij.platform.dap.xdebugger.DefaultDapXDebuggerPresentationFactory
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XSuspendContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

open class PythonDapDebugProcess(
  session: XDebugSession,
  val dapDebugSession: DapDebugSession,
  private val processScope: CoroutineScope,
  private val globalScope: CoroutineScope,
  debugAdapterDescriptor: DebugAdapterDescriptor<*>,
  executionEnvironment: ExecutionEnvironment,
  executionResult: ExecutionResult?,
  private val startRequestType: DapStartRequest,
  private val startRequestArguments: Map<String, Any>,
  state: RunProfileState,
) : XDebugProcess(session) {
  val project: Project = session.project
  val sessionState = MutableStateFlow(DapXDebugSessionState.NotStarted)
  open val presentationFactory = DefaultDapXDebuggerPresentationFactory()

  override fun sessionInitialized() {
    dapDebugSession.onEvent = { event ->
      if (event["event"].asText() == "stopped") dapDebugSession.commandProcessor.submitCommand { stopped(event["body"].path("threadId").asInt()) }
    }
    processScope.launch {
      sessionState.value = DapXDebugSessionState.Connecting
      try {
        dapDebugSession.commandProcessor.submitCommandAsync {
          sendRequest("initialize", mapOf("adapterID" to "python", "linesStartAt1" to true, "columnsStartAt1" to true, "pathFormat" to "path"))
          sendRequest(startRequestType.name.lowercase(), startRequestArguments)
          sendRequest("configurationDone")
        }.await()
        sessionState.value = DapXDebugSessionState.Running
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        session.reportError(e.message ?: e.toString())
        session.stop()
      }
    }
  }

  private suspend fun DapCommandContext.stopped(threadId: Int) {
    val commandProcessor = dapDebugSession.commandProcessor
    val threads = sendRequest("threads")["threads"].map { DapThread(it["id"].asInt(), it["name"].asText()) }
    val context = presentationFactory.createSuspendContext(commandProcessor, threads, threads.find { it.id == threadId })
    val thread = context.activeThread
    if (thread != null) context.frames = sendRequest("stackTrace", mapOf("threadId" to thread.id))["stackFrames"].map {
      val frame = DapStackFrame(it["id"].asInt(), it["name"].asText(), it["source"]?.get("path")?.let { path -> DapSource(path.asText()) },
                                TextPosition(it["line"].asInt(), it["column"].asInt()))
      presentationFactory.createStackFrame(commandProcessor, thread, frame)
    }
    session.positionReached(context)
  }

  override fun resume(context: XSuspendContext) {
    val thread = (context as DapXSuspendContext).activeThread ?: return
    dapDebugSession.commandProcessor.submitCommand { sendRequest("continue", mapOf("threadId" to thread.id)) }
  }

  override fun stop() {
    globalScope.launch {
      withTimeoutOrNull(3000) { dapDebugSession.commandProcessor.submitCommandAsync { sendRequest("disconnect", mapOf("restart" to false)) }.await() }
      dapDebugSession.disconnect()
      sessionState.value = DapXDebugSessionState.Stopped
      processScope.cancel()
    }
  }
}

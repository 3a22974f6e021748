// Stand-in for the IDE host.
package com.intellij.python.dap.xdebugger

import com.intellij.execution.*
import com.intellij.execution.configurations.*
import com.intellij.execution.runners.*
import com.intellij.platform.dap.*
import com.intellij.platform.dap.xdebugger.*
import com.intellij.xdebugger.*
import com.intellij.xdebugger.frame.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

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
  val project = session.project
  val sessionState = MutableStateFlow(DapXDebugSessionState.NotStarted)
  open val presentationFactory = DefaultDapXDebuggerPresentationFactory()
  private val commandProcessor = dapDebugSession.commandProcessor

  override fun sessionInitialized() {
    dapDebugSession.onEvent = { if (it["event"].asText() == "stopped") commandProcessor.submitCommand { stopped(it["body"].path("threadId").asInt()) } }
    processScope.launch {
      sessionState.value = DapXDebugSessionState.Connecting
      commandProcessor.submitCommandAsync {
        sendRequest("initialize", mapOf("adapterID" to "python", "linesStartAt1" to true, "columnsStartAt1" to true, "pathFormat" to "path"))
        sendRequest(startRequestType.name.lowercase(), startRequestArguments)
        sendRequest("configurationDone")
      }.await()
      sessionState.value = DapXDebugSessionState.Running
    }
  }

  private suspend fun DapCommandContext.stopped(threadId: Int) {
    val threads = sendRequest("threads")["threads"].map { DapThread(it["id"].asInt()) }
    val context = presentationFactory.createSuspendContext(commandProcessor, threads, threads.find { it.id == threadId })
    val thread = context.activeThread
    if (thread != null) context.frames = sendRequest("stackTrace", mapOf("threadId" to thread.id))["stackFrames"].map {
      val source = it["source"]?.get("path")?.let { path -> DapSource(path.asText()) }
      presentationFactory.createStackFrame(commandProcessor, thread, DapStackFrame(source, TextPosition(it["line"].asInt(), it["column"].asInt())))
    }
    session.positionReached(context)
  }

  override fun resume(context: XSuspendContext) {
    val thread = (context as DapXSuspendContext).activeThread ?: return
    commandProcessor.submitCommand { sendRequest("continue", mapOf("threadId" to thread.id)) }
  }

  override fun stop() {
    globalScope.launch {
      withTimeoutOrNull(3000) { commandProcessor.submitCommandAsync { sendRequest("disconnect", mapOf("restart" to false)) }.await() }
      dapDebugSession.disconnect()
      sessionState.value = DapXDebugSessionState.Stopped
      processScope.cancel()
    }
  }
}

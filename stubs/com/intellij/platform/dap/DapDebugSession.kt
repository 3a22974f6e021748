// Stand-in for the IDE host.
package com.intellij.platform.dap

import com.fasterxml.jackson.databind.*
import com.intellij.openapi.vfs.*
import com.intellij.platform.dap.connection.*
import com.intellij.xdebugger.*
import com.intellij.xdebugger.breakpoints.*
import java.io.*
import java.util.concurrent.*
import java.util.concurrent.atomic.*
import kotlin.concurrent.*
import kotlinx.coroutines.*
import kotlinx.coroutines.sync.*

class TextPosition(val line: Int, val column: Int)
class SourcePosition(val file: VirtualFile, val position: TextPosition)
class DapSource(val path: String)
class DapThread(val id: Int)
class DapStackFrame(val source: DapSource?, val startPosition: TextPosition)

class DapSourceBreakpoint(val position: SourcePosition, val condition: String?) {
  companion object {
    fun create(session: XDebugSession, position: SourcePosition, condition: String?, breakpoint: XLineBreakpoint<*>) = DapSourceBreakpoint(position, condition)
  }
}

interface DapCommandContext {
  suspend fun sendRequest(command: String, arguments: Any = emptyMap<String, Any>()): JsonNode
}

class DapCommandProcessor(private val scope: CoroutineScope, private val context: DapCommandContext) {
  private val mutex = Mutex()

  fun submitCommand(command: suspend DapCommandContext.() -> Unit) = scope.launch(start = CoroutineStart.UNDISPATCHED) { mutex.withLock { context.command() } }

  fun <T> submitCommandAsync(command: suspend DapCommandContext.() -> T): Deferred<T> =
    scope.async(start = CoroutineStart.UNDISPATCHED) { mutex.withLock { context.command() } }
}

class DapBreakpointManager {
  private val bySource = HashMap<String, MutableList<DapSourceBreakpoint>>()

  suspend fun DapCommandContext.addSourceBreakpoint(breakpoint: DapSourceBreakpoint) = update(breakpoint) { add(breakpoint) }
  suspend fun DapCommandContext.removeSourceBreakpoint(breakpoint: DapSourceBreakpoint) = update(breakpoint) { remove(breakpoint) }

  private suspend fun DapCommandContext.update(breakpoint: DapSourceBreakpoint, change: MutableList<DapSourceBreakpoint>.() -> Unit) {
    val path = breakpoint.position.file.path
    val all = bySource.getOrPut(path) { mutableListOf() }.apply(change)
    sendRequest("setBreakpoints", mapOf("source" to mapOf("path" to path), "breakpoints" to all.map {
      listOfNotNull("line" to it.position.position.line, it.condition?.let { condition -> "condition" to condition }).toMap()
    }))
  }
}

class DapDebugSession(private val handle: DebugAdapterHandle, scope: CoroutineScope) : DapCommandContext {
  private val mapper = ObjectMapper()
  private val seq = AtomicInteger()
  private val pending = ConcurrentHashMap<Int, CompletableDeferred<JsonNode>>()
  private val writer = Executors.newSingleThreadExecutor()
  var onEvent: (JsonNode) -> Unit = {}
  val commandProcessor = DapCommandProcessor(scope, this)
  val breakpointManager = DapBreakpointManager()

  init {
    thread(isDaemon = true, name = "DAP reader") {
      runCatching {
        while (true) {
          val message = mapper.readTree(readFrame(handle.input) ?: break)
          if (message["type"].asText() == "event") onEvent(message)
          else pending.remove(message["request_seq"].asInt())?.complete(message)
        }
      }
    }
  }

  override suspend fun sendRequest(command: String, arguments: Any): JsonNode {
    val id = seq.incrementAndGet()
    val response = CompletableDeferred<JsonNode>().also { pending[id] = it }
    val body = mapper.writeValueAsBytes(mapOf("seq" to id, "type" to "request", "command" to command, "arguments" to arguments))
    writer.execute {
      runCatching { handle.output.run { write("Content-Length: ${body.size}\r\n\r\n".toByteArray()); write(body); flush() } }
    }
    val message = response.await()
    check(message.path("success").asBoolean()) { "$command: ${message.path("message").asText()}" }
    return message.path("body")
  }

  suspend fun disconnect() {
    writer.shutdown()
    handle.disconnect()
  }

  private fun readFrame(input: InputStream): ByteArray? {
    var length = 0
    while (true) {
      val line = generateSequence { input.read().takeIf { it >= 0 } }.takeWhile { it != '\n'.code }.map { it.toChar() }.joinToString("")
      if (line.isEmpty()) return null
      if (line == "\r") return input.readNBytes(length)
      if (line.startsWith("Content-Length:")) length = line.substringAfter(':').trim().toInt()
    }
  }
}

// Stand-in for the IDE host: a kernel session (via jupyter_relay.py).
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.fasterxml.jackson.databind.*
import com.fasterxml.jackson.databind.node.*
import com.intellij.jupyter.core.*
import com.intellij.jupyter.core.core.impl.file.*
import com.intellij.jupyter.core.executor.*
import com.intellij.jupyter.core.jupyter.connections.execution.message.*
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.*
import com.intellij.openapi.util.*
import java.io.*
import java.util.*
import java.util.concurrent.*
import kotlin.concurrent.*
import kotlinx.coroutines.*

interface JupyterExecutionCallback : Disposable {
  fun onDebugReply(message: JupyterMessage) {}
  fun onDebugEvent(message: JupyterMessage) {}
  fun onOutput(text: String) {}
  override fun dispose() {}
}

class JupyterNotebookSession(val file: BackedNotebookVirtualFile) {
  val sessionId: String = UUID.randomUUID().toString()
  private val callbacks = CopyOnWriteArrayList<JupyterExecutionCallback>()
  private val executions = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
  private val relay = ProcessBuilder("/usr/bin/python3", "stubs/jupyter_relay.py", File(file.file.path).absoluteFile.parent)
    .redirectError(ProcessBuilder.Redirect.INHERIT).start()
  private val writer = relay.outputStream.bufferedWriter()

  init {
    sessions[file] = this
    thread(isDaemon = true, name = "Kernel relay") {
      relay.inputStream.bufferedReader().forEachLine { receive(jackson.readTree(it)) }
      JupyterCoroutine.Utils.scope.launch { JupyterExecutionListener.listeners.forEach { it.sessionDeleted(this@JupyterNotebookSession) } }
    }
  }

  fun registerCallback(callback: JupyterExecutionCallback) {
    callbacks += callback
    Disposer.register(callback) { callbacks -= callback }
  }

  fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) =
    send(if (message.msgType == "debug_request") "control" else "shell", message.msgType, message.messageContent)

  fun execute(code: String): Deferred<Unit> {
    val id = UUID.randomUUID().toString()
    return CompletableDeferred<Unit>().also {
      executions[id] = it
      send("shell", "execute_request", mapOf("code" to code, "silent" to false), id)
    }
  }

  fun shutdown() = runCatching { writer.close() }

  private fun send(channel: String, type: String, content: Any, id: String = UUID.randomUUID().toString()) = synchronized(writer) {
    writer.write(jackson.writeValueAsString(mapOf("id" to id, "channel" to channel, "msg_type" to type, "content" to content)) + "\n")
    writer.flush()
  }

  private fun receive(message: JsonNode) {
    val content = message["content"] as ObjectNode
    val type = message["msg_type"].asText()
    when (type) {
      "debug_reply" -> callbacks.forEach { it.onDebugReply(JupyterMessage(type, content)) }
      "debug_event" -> callbacks.forEach { it.onDebugEvent(JupyterMessage(type, content)) }
      "stream" -> callbacks.forEach { it.onOutput(content["text"].asText()) }
      "execute_reply" -> executions.remove(message["parent_id"].asText())?.let {
        if (content["status"].asText() == "ok") it.complete(Unit)
        else it.completeExceptionally(RuntimeException("${content["ename"].asText()}: ${content["evalue"].asText()}"))
      }
    }
  }

  companion object {
    private val sessions = ConcurrentHashMap<BackedNotebookVirtualFile, JupyterNotebookSession>()
    fun forFile(file: BackedNotebookVirtualFile) = sessions.getValue(file)
  }
}

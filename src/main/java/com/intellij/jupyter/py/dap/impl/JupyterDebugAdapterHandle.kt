/*
 * Connects a Debug Adapter Protocol client to a Jupyter kernel's debugger through two in-memory
 * pipes. The client writes Content-Length framed requests to `output`, and a background coroutine
 * parses each frame and sends its JSON body to the notebook session as a debug request. Debug
 * replies and events come back through a callback registered on the session. Each one is framed
 * and written to `input` on one dedicated thread. `disconnect` reports the end to the session
 * manager, closes all four pipe ends, disposes the callback, cancels the scope and closes the
 * dispatcher.
 */
package com.intellij.jupyter.py.dap.impl

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionPath
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.py.debugger.remote.JupyterDebugRequestMessageBuilder
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

class JupyterDebugAdapterHandle(val project: Project, profile: JupyterPythonDapRunProfile) : DebugAdapterHandle {
  val notebookVirtualFile: BackedNotebookVirtualFile = profile.notebookVirtualFile
  val notebookSession: JupyterNotebookSession = profile.notebookSession

  /**
   * Child scope that owns the reader loop and every pending response write, so cancelling it in
   * disconnect stops both.
   */
  private val scope = JupyterCoroutine.Utils.scope.childScope("Debug ${profile.name}")

  /**
   * The client reads responses from this end, and responseOutputStream feeds it.
   */
  private val responseInputStream: PipedInputStream = PipedInputStream()
  private val responseOutputStream: PipedOutputStream = PipedOutputStream(responseInputStream)

  private val requestInputStream: PipedInputStream = PipedInputStream()
  private val requestOutputStream: PipedOutputStream = PipedOutputStream(requestInputStream)

  /**
   * Held while writing the header and body, so a frame's two writes are never split by another
   * frame.
   */
  private val responseWriteLock: Mutex = Mutex()

  // A piped stream's reader fails once its last writer thread ends, so one thread writes all responses.
  private val responseDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

  /**
   * Replies and events take the same path and are forwarded unchanged, each as its own frame.
   */
  private val callback = object : JupyterExecutionCallback {
    override fun onDebugReply(message: JupyterMessage) {
      val response = message.messageContent
      thisLogger().debug("Received response from server: \n$response")
      processMessageFromServer(response)
    }

    override fun onDebugEvent(message: JupyterMessage) {
      val event = message.messageContent
      thisLogger().debug("Received debug event from server: \n$event")
      processMessageFromServer(event)
    }
  }

  /**
   * The callback is registered before the reader starts, so a reply to the first forwarded request
   * has somewhere to go.
   */
  init {
    notebookSession.registerCallback(callback)
    startRequestReader()
  }

  override val input: InputStream
    get() = responseInputStream

  override val output: OutputStream
    get() = requestOutputStream

  override suspend fun disconnect() {
    JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(JupyterDebugSessionPath(notebookVirtualFile))

    // Closing requestOutputStream makes readLine return null or throw, which ends the reader loop.
    runCatching { responseOutputStream.close() }
    runCatching { requestOutputStream.close() }

    runCatching { responseInputStream.close() }
    runCatching { requestInputStream.close() }

    Disposer.dispose(callback)
    scope.cancel("Debug session stopped")
    // Runs after the scope is cancelled, so no launched write is left waiting on the closed
    // executor.
    responseDispatcher.close()
  }

  private fun startRequestReader() {
    scope.launch(Dispatchers.IO) {
      try {
        // ISO-8859-1 maps each byte to exactly one char, so the byte count in Content-Length
        // equals the number of chars to read.
        val reader = BufferedReader(InputStreamReader(requestInputStream, StandardCharsets.ISO_8859_1))
        while (true) {
          val contentLengthLine = reader.readLine() ?: break
          // Any other header line is read and ignored.
          if (contentLengthLine.startsWith("Content-Length:")) {
            val contentLength = contentLengthLine.substringAfter(":").trim().toInt()
            // Skip the blank line separating the header from the body
            reader.readLine()

            val jsonContent = CharArray(contentLength)
            var totalRead = 0
            while (totalRead < contentLength) {
              val read = reader.read(jsonContent, totalRead, contentLength - totalRead)
              // On early end of stream, the unread tail of the array keeps its default chars and
              // is still parsed.
              if (read == -1) break
              totalRead += read
            }

            // Re-encoding as ISO-8859-1 restores the original bytes, which are then decoded as
            // UTF-8. For example, "é" arrives as 2 bytes, is read as 2 chars, becomes 2 bytes
            // again and decodes to one char.
            val requestJson = String(String(jsonContent).toByteArray(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)
            val request = jackson.readValue(requestJson, ObjectNode::class.java)
            sendRequestToServer(request)
          }
        }
      }
      catch (_: IOException) {
      }
      catch (e: InterruptedException) {
        // Interruption is rethrown rather than logged, so it is not treated as a debugger failure.
        throw e
      }
      catch (t: Throwable) {
        logger<CoroutineScope>().error(t)
        // A bad length or invalid JSON tears down the whole session instead of only skipping the
        // frame.
        disconnect()
      }
    }
  }

  private fun processMessageFromServer(message: ObjectNode) {
    scope.launch(responseDispatcher) {
      try {
        responseWriteLock.withLock {
          val jsonContent = jackson.writeValueAsString(message)
          val jsonBytes = jsonContent.toByteArray(StandardCharsets.UTF_8)

          // The length counts UTF-8 bytes, not chars, matching how the reader sizes its buffer.
          val header = "Content-Length: ${jsonBytes.size}\r\n\r\n"
          responseOutputStream.write(header.toByteArray(StandardCharsets.UTF_8))
          responseOutputStream.write(jsonBytes)
          responseOutputStream.flush()
        }
      }
      catch (_: IOException) {
      }
    }
  }

  private fun sendRequestToServer(request: ObjectNode) {
    thisLogger().debug("Sent debug request to server: \n$request")
    // The request gets the notebook session's id attached before it is sent to the kernel.
    val message = JupyterDebugRequestMessageBuilder(request, notebookSession.sessionId).build()
    notebookSession.sendMessage(message, null)
  }
}

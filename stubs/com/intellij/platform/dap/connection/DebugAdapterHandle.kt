// Stand-in for the IDE host: the streams to a debug adapter.
package com.intellij.platform.dap.connection

import java.io.InputStream
import java.io.OutputStream

interface DebugAdapterHandle {
  val input: InputStream
  val output: OutputStream

  suspend fun disconnect()
}

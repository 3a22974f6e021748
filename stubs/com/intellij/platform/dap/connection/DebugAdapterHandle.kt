// Stand-in for the IDE host: the adapter handle.
package com.intellij.platform.dap.connection

import java.io.*

interface DebugAdapterHandle {
  val input: InputStream
  val output: OutputStream

  suspend fun disconnect()
}

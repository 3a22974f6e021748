// Stand-in for the IDE host.
package com.intellij.platform.dap.connection

import java.io.*

interface DebugAdapterHandle {
  val input: InputStream
  val output: OutputStream

  suspend fun disconnect()
}

/*
 * Sends dumpCell with the code and returns the reply's sourcePath; a reply lacking that field
 * throws NullPointerException.
 */
package com.intellij.jupyter.py.dap.protocol

import com.intellij.platform.dap.DapCommandContext

class DumpCellResponse(val sourcePath: String)

/** The kernel debugger's dumpCell request: writes the code to the file the kernel runs it from. */
suspend fun DapCommandContext.dumpCell(code: String): DumpCellResponse =
  DumpCellResponse(sendRequest("dumpCell", mapOf("code" to code))["sourcePath"].asText())

// Stand-in for the IDE host: executors and execution results.
package com.intellij.execution

interface Executor {
  val id: String
}

interface ExecutionResult

// Stand-in for the IDE host: executors and results.
package com.intellij.execution

interface Executor {
  val id: String
}

interface ExecutionResult

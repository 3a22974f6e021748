// Stand-in for the IDE host.
package com.intellij.execution

interface Executor {
  val id: String
}

interface ExecutionResult

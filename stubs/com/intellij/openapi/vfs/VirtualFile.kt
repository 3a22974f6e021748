// Stand-in for the IDE host.
package com.intellij.openapi.vfs

open class VirtualFile(val path: String) {
  val name: String
    get() = path.substringAfterLast('/')
}

// Stand-in for the IDE host.
package com.intellij.jupyter.core.core.impl.file

import com.intellij.openapi.vfs.*

class BackedNotebookVirtualFile(val file: VirtualFile)

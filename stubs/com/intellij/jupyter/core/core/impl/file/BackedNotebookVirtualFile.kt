// Stand-in for the IDE host: a notebook file.
package com.intellij.jupyter.core.core.impl.file

import com.intellij.openapi.vfs.*

class BackedNotebookVirtualFile(val file: VirtualFile)

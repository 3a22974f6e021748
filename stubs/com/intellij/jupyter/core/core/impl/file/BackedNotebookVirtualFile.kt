// Stand-in for the IDE host: a notebook opened from its .ipynb file.
package com.intellij.jupyter.core.core.impl.file

import com.intellij.openapi.vfs.VirtualFile

class BackedNotebookVirtualFile(val file: VirtualFile)

package com.intellij.jupyter.py.dap.impl

import com.intellij.openapi.vfs.VirtualFile

/**
 * A cell's code as the kernel dumped it to a file, which the kernel's debugger knows the cell by.
 */
class JupyterDebugCellFile(val sourcePath: String) : VirtualFile(sourcePath)

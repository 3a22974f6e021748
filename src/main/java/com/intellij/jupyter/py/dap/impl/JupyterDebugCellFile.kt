package com.intellij.jupyter.py.dap.impl

import com.intellij.openapi.vfs.VirtualFile

/** A cell's code as the kernel dumped it: its debugger knows the cell by this file. */
class JupyterDebugCellFile(val sourcePath: String) : VirtualFile(sourcePath)

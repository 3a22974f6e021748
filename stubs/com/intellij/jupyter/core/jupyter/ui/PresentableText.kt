// Stand-in for the IDE host.
package com.intellij.jupyter.core.jupyter.ui

fun Throwable.toPresentableText(): String = javaClass.simpleName

// Stand-in for the IDE host: a throwable's text for the user.
package com.intellij.jupyter.core.jupyter.ui

fun Throwable.toPresentableText(): String = javaClass.simpleName

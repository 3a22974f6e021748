/*
 * Formats messages from the messages.JupyterPyDapBundle resources with MessageFormat; an unknown
 * key throws MissingResourceException.
 */
package com.intellij.jupyter.py.dap

import java.text.MessageFormat
import java.util.ResourceBundle

object JupyterPyDapBundle {
  private val bundle = ResourceBundle.getBundle("messages.JupyterPyDapBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}

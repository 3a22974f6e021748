// Stand-in for the IDE host: registry flags, set as system properties, else the plug-in descriptor's default.
package com.intellij.openapi.util.registry

import com.intellij.openapi.extensions.PluginDescriptors

object Registry {
  fun `is`(key: String): Boolean = (System.getProperty(key)
    ?: PluginDescriptors.extensions("com.intellij.registryKey").find { it.getAttribute("key") == key }?.getAttribute("defaultValue")).toBoolean()
}

// Stand-in for the IDE host: registry flags and plugin.xml extensions.
package com.intellij.openapi.util.registry

import javax.xml.parsers.*
import org.w3c.dom.*

object Registry {
  fun `is`(key: String): Boolean =
    (System.getProperty(key) ?: extensions("com.intellij.registryKey").find { it.getAttribute("key") == key }?.getAttribute("defaultValue")).toBoolean()
}

private val allExtensions: List<Pair<String, Element>> by lazy {
  Registry.javaClass.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
    val blocks = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.getElementsByTagName("extensions")
    (0 until blocks.length).flatMap { i ->
      val block = blocks.item(i) as Element
      (0 until block.childNodes.length).mapNotNull { block.childNodes.item(it) as? Element }.map { "${block.getAttribute("defaultExtensionNs")}.${it.tagName}" to it }
    }
  }
}

fun extensions(name: String): List<Element> = allExtensions.filter { it.first == name }.map { it.second }

class ExtensionPointName<T : Any>(private val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = extensions(name).map { Class.forName(it.getAttribute("implementation")).getDeclaredConstructor().newInstance() as T }
}

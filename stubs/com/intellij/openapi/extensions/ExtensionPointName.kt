// Stand-in for the IDE host: extensions read from the META-INF/plugin.xml descriptors on the class path.
package com.intellij.openapi.extensions

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginDescriptors {
  private val extensions: List<Pair<String, Element>> by lazy {
    javaClass.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      val blocks = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.getElementsByTagName("extensions")
      (0 until blocks.length).flatMap { i ->
        val block = blocks.item(i) as Element
        (0 until block.childNodes.length).mapNotNull { block.childNodes.item(it) as? Element }
          .map { "${block.getAttribute("defaultExtensionNs")}.${it.tagName}" to it }
      }
    }
  }

  fun extensions(name: String): List<Element> = extensions.filter { it.first == name }.map { it.second }
}

class ExtensionPointName<T : Any>(private val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = PluginDescriptors.extensions(name).map { Class.forName(it.getAttribute("implementation")).getDeclaredConstructor().newInstance() as T }
}

// Stand-in for the IDE host.
package com.intellij.openapi.util.registry

import javax.xml.parsers.*
import javax.xml.xpath.*
import org.w3c.dom.*

object Registry {
  // An undefined key reads as false here, where the platform's Registry throws
  // MissingResourceException.
  fun `is`(key: String) = (System.getProperty(key) ?: extensions("registryKey").find { it.getAttribute("key") == key }?.getAttribute("defaultValue")).toBoolean()
}

fun extensions(name: String): List<Element> = Registry.javaClass.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
  val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
  val found = XPathFactory.newInstance().newXPath().evaluate("//extensions[@defaultExtensionNs='com.intellij']/$name", document, XPathConstants.NODESET) as NodeList
  (0 until found.length).map { found.item(it) as Element }
}

class ExtensionPointName<T : Any>(private val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = extensions(name.removePrefix("com.intellij.")).map { Class.forName(it.getAttribute("implementation")).getDeclaredConstructor().newInstance() as T }
}

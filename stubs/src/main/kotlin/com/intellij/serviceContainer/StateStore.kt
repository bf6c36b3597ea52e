// Stand-in for the IDE platform: saves the state of persistent components as JSON files, one per @State (its storage file, else its name), and loads it back.
package com.intellij.serviceContainer

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import java.beans.Introspector
import java.nio.file.Files
import java.nio.file.Path

/** The state's bean properties (getter and setter) are written with their declared types, so typed maps and lists come back typed. */
internal object StateStore {
  private val gson = Gson()

  private fun file(component: Any, dir: Path?): Path? =
    component.javaClass.getAnnotation(State::class.java)?.let { dir?.resolve(it.storages.firstOrNull { s -> !s.deprecated }?.value ?: (it.name + ".json")) }

  private fun properties(stateClass: Class<*>) =
    Introspector.getBeanInfo(stateClass).propertyDescriptors.filter { it.readMethod != null && it.writeMethod != null }

  fun <T : Any> load(component: PersistentStateComponent<T>, dir: Path?) {
    val file = file(component, dir) ?: return
    val stateClass = component.state?.javaClass ?: return
    if (!Files.isRegularFile(file)) return component.noStateLoaded()
    val json = JsonParser.parseString(Files.readString(file)).asJsonObject
    val state = stateClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    for (property in properties(stateClass)) {
      val value = json.get(property.name) ?: continue
      property.writeMethod.isAccessible = true
      property.writeMethod.invoke(state, gson.fromJson(value, property.writeMethod.genericParameterTypes[0]))
    }
    component.loadState(state)
  }

  /**
   * Writes JSON; the platform stores component state as XML, so these files cannot be read by the
   * platform.
   */
  fun save(component: PersistentStateComponent<*>, dir: Path?) {
    val file = file(component, dir) ?: return
    val state = component.state ?: return
    val json = JsonObject()
    for (property in properties(state.javaClass)) {
      property.readMethod.isAccessible = true
      json.add(property.name, gson.toJsonTree(property.readMethod.invoke(state), property.readMethod.genericReturnType))
    }
    Files.createDirectories(file.parent)
    Files.writeString(file, gson.toJson(json))
  }
}

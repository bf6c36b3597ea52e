// Stand-in for the protocol library's IDE integration: small helpers for message buses, user data, trees and extensions.
package com.jetbrains.rd.platform.util

import javax.swing.JComponent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Delivers the topic's messages to [handler] until [lifetime] ends. */
fun <L : Any> MessageBus.subscribe(lifetime: Lifetime, topic: Topic<L>, handler: L) {
  connect(lifetime.createNestedDisposable("subscription to $topic")).subscribe(topic, handler)
}

/** A property kept in the holder's user data, null until set. */
fun <T> userData(): ReadWriteProperty<UserDataHolder, T> = object : ReadWriteProperty<UserDataHolder, T> {
  private val keys = ConcurrentHashMap<String, Key<T>>()

  private fun key(property: KProperty<*>): Key<T> = keys.getOrPut(property.name) { Key.create(property.name) }

  @Suppress("UNCHECKED_CAST")
  override fun getValue(thisRef: UserDataHolder, property: KProperty<*>): T = thisRef.getUserData(key(property)) as T

  override fun setValue(thisRef: UserDataHolder, property: KProperty<*>, value: T) = thisRef.putUserData(key(property), value)
}

val DataContext.project: Project? get() = getData(CommonDataKeys.PROJECT)

fun getApplicationOrNull(): Application? = ApplicationManager.getApplication()

object TreeTraverse {
  /** [root] and all below it, each node before its children. */
  fun descendantsDfs(root: JComponent, children: (JComponent) -> Sequence<JComponent>): Sequence<JComponent> = sequence {
    val stack = ArrayDeque<JComponent>().apply { addLast(root) }
    while (stack.isNotEmpty()) {
      val node = stack.removeLast()
      yield(node)
      children(node).toList().asReversed().forEach { stack.addLast(it) }
    }
  }

  /** [node], its parent, and so on up to the root. */
  fun <T : Any> pathToRoot(node: T, parent: (T) -> T?): Sequence<T> = generateSequence(node, parent)
}

/**
 * The extensions of a point by the two classes each is declared for (the type arguments of its generic interface), so
 * that a value's handler is found by the class of either key.
 */
class TwoKeyedExtensionCache<K1 : Any, K2 : Any, T : Any>(private val extensionPoint: ExtensionPointName<T>) {
  private val byKey1 = ConcurrentHashMap<Class<*>, T>()
  private val byKey2 = ConcurrentHashMap<Class<*>, T>()

  private fun keysOf(extension: T): List<Class<*>> {
    var type: Class<*>? = extension.javaClass
    while (type != null) {
      val generic = type.genericInterfaces.firstOrNull { it is ParameterizedType && it.actualTypeArguments.size == 2 } as ParameterizedType?
      if (generic != null) return generic.actualTypeArguments.map { (it as? ParameterizedType)?.rawType as? Class<*> ?: it as Class<*> }
      type = type.superclass
    }
    return emptyList()
  }

  private fun find(key: Class<*>, index: Int, cache: ConcurrentHashMap<Class<*>, T>): T =
    cache.getOrPut(key) {
      extensionPoint.extensionList.firstOrNull { keysOf(it).getOrNull(index)?.isAssignableFrom(key) == true }
      ?: error("No extension of ${extensionPoint.name} for $key")
    }

  fun getByKey1(key: Class<out K1>): T = find(key, 0, byKey1)

  fun getByKey2(key: Class<out K2>): T = find(key, 1, byKey2)
}

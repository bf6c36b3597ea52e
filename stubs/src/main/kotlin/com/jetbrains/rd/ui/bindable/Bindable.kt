// Stand-in for the protocol library's UI integration: host components by the data ids of their models, extensions run when a component's model is made, and the binders that show models as Swing components.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Component
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent

private fun <T : Any> UserDataHolder.getOrPut(key: Key<T>, create: () -> T): T = synchronized(this) {
  getUserData(key) ?: create().also { putUserData(key, it) }
}

/** The host components whose models a client has, by the data id each model is given when stored. */
class ConverterStorage private constructor() {
  private val components = ConcurrentHashMap<Int, Component>()
  private val ids = ConcurrentHashMap<Component, Int>()

  /** Gives [model] a new data id that finds [component] while [lifetime] lasts. */
  fun storeComponent(component: Component, model: BeControl, lifetime: Lifetime) {
    val id = nextId.incrementAndGet()
    lifetime.bracketIfAlive({
      model.dataId.set(id)
      components[id] = component
      ids[component] = id
    }, {
      components.remove(id)
      ids.remove(component, id)
    })
  }

  fun tryGetComponentByDataId(dataId: Int): Component? = components[dataId]

  companion object {
    private val KEY = Key.create<ConverterStorage>("ConverterStorage")
    private val nextId = AtomicInteger()

    fun getInstance(session: ClientAppSession): ConverterStorage = session.getOrPut(KEY) { ConverterStorage() }

    /** The components stored for no session in particular. */
    fun getAppInstance(): ConverterStorage = ApplicationManager.getApplication().getOrPut(KEY) { ConverterStorage() }

    /** The data id of the component's model for the session (or for every session), null when it has none. */
    fun getComponentId(component: Component, session: ClientAppSession): Int? =
      getInstance(session).ids[component] ?: getAppInstance().ids[component]
  }
}

/** What is to be done with the model of a component when the component is converted for a session. */
class ExtensionStorage private constructor() {
  private val extensions = ConcurrentHashMap<Component, MutableList<(BeControl, Component) -> Unit>>()

  /** Runs [extension] on each model made for [component] while [lifetime] lasts; nothing for a null component. */
  fun registerConverterExtension(lifetime: Lifetime, component: Component?, extension: (BeControl, Component) -> Unit) {
    if (component == null) return
    lifetime.bracketIfAlive({ extensions.computeIfAbsent(component) { CopyOnWriteArrayList() }.add(extension) },
                            { extensions[component]?.remove(extension) })
  }

  fun applyConverterExtensions(component: Component, model: BeControl) {
    extensions[component]?.forEach { it(model, component) }
  }

  companion object {
    private val KEY = Key.create<ExtensionStorage>("ExtensionStorage")

    fun getInstance(session: ClientAppSession): ExtensionStorage = session.getOrPut(KEY) { ExtensionStorage() }
  }
}

/** Shows a model of type [T] as a Swing component, kept in step while the lifetime lasts. */
interface ViewBinder<T : BeControl> {
  fun bind(viewModel: T, lifetime: Lifetime): JComponent
}

/** The binders registered (com.intellij.rd.ui.viewBinder), each for the model class it names as its type argument. */
object ViewBinders {
  private val EP = ExtensionPointName<ViewBinder<*>>("com.intellij.rd.ui.viewBinder", ViewBinder::class.java)

  /** The model as a Swing component, by the binder for its class; null when none is registered. */
  @Suppress("UNCHECKED_CAST")
  fun bind(viewModel: BeControl, lifetime: Lifetime): JComponent? {
    val binder = EP.extensionList.firstOrNull { modelClass(it).isInstance(viewModel) } as ViewBinder<BeControl>? ?: return null
    return binder.bind(viewModel, lifetime)
  }

  private fun modelClass(binder: ViewBinder<*>): Class<*> =
    binder.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>().first { it.rawType == ViewBinder::class.java }
      .actualTypeArguments[0] as Class<*>
}

// Stand-in for the protocol library's UI binding: host components and the control models made of them, by data id, and views made of models.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.serviceContainer.PluginXml
import com.jetbrains.ide.model.uiautomation.BeBackendIdeAction
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.actions.toBeModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.awt.Component
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent

/**
 * The components of one client whose models it was sent: each model gets a data id, by which the client's requests
 * name the component, until the model's lifetime ends.
 */
class ConverterStorage {
  private val components = HashMap<Int, Component>()
  private val models = HashMap<Component, BeControl>()

  /** Gives [model] a data id (unless it has one) and remembers that it shows [component]. */
  fun storeComponent(component: Component, model: BeControl, lifetime: Lifetime) {
    store(component, model.dataId, lifetime)
    synchronized(this) { models[component] = model }
    lifetime.onTermination { synchronized(this) { if (models[component] === model) models.remove(component) } }
  }

  /** As for a control: the client names the popup's window by the popup's data id. */
  fun storeComponent(component: Component, popup: BeAbstractPopup, lifetime: Lifetime) = store(component, popup.dataId, lifetime)

  private fun store(component: Component, dataId: IOptProperty<Int>, lifetime: Lifetime) {
    val id = dataId.valueOrNull ?: nextDataId.incrementAndGet().also { dataId.set(it) }
    synchronized(this) { components[id] = component }
    lifetime.onTermination { synchronized(this) { if (components[id] === component) components.remove(id) } }
  }

  fun tryGetComponentByDataId(dataId: Int): Component? = synchronized(this) { components[dataId] }

  /** The model last stored for the component. */
  fun tryGetModel(component: Component): BeControl? = synchronized(this) { models[component] }

  companion object {
    private val nextDataId = AtomicInteger()
    private val appInstance = ConverterStorage()

    fun getInstance(session: ClientAppSession): ConverterStorage = session.service()

    /** The storage of components converted outside any client session. */
    fun getAppInstance(): ConverterStorage = appInstance

    /** The data id of the component's model, or of the nearest container that has one, for the client of [session]. */
    fun getComponentId(component: Component?, session: ClientAppSession): Int? {
      val storage = getInstance(session)
      return generateSequence(component) { it.parent }.firstNotNullOfOrNull { storage.tryGetModel(it)?.dataId?.valueOrNull }
    }
  }
}

/**
 * What is to be done with the model of a component once it is converted, for one client: e.g. a label's model points
 * at the model of the component it labels. A component converted already gets it at once.
 */
class ExtensionStorage(private val session: ClientAppSession) {
  private val extensions = HashMap<Component, MutableList<(BeControl, Component) -> Unit>>()

  fun registerConverterExtension(lifetime: Lifetime, component: JComponent?, extension: (BeControl, Component) -> Unit) {
    if (component == null) return
    synchronized(this) { extensions.getOrPut(component) { ArrayList() } += extension }
    lifetime.onTermination {
      synchronized(this) {
        extensions[component]?.let { list -> list.remove(extension); if (list.isEmpty()) extensions.remove(component) }
      }
    }
    ConverterStorage.getInstance(session).tryGetModel(component)?.let { extension(it, component) }
  }

  fun applyConverterExtensions(component: Component, model: BeControl) {
    val toApply = synchronized(this) { extensions[component]?.toList() } ?: return
    toApply.forEach { it(model, component) }
  }

  companion object {
    fun getInstance(session: ClientAppSession): ExtensionStorage = session.service()
  }
}

/** Makes the host's view of a control model. */
interface ViewBinder<T : BeControl> {
  fun bind(viewModel: T, lifetime: Lifetime): JComponent
}

/**
 * The host's views of control models, made by the binders registered as `<rd.viewBinder forClass="model class"
 * implementationClass="binder"/>`: the one for the model's class, else for its nearest superclass.
 */
object ViewBinders {
  private const val EP_NAME = "com.intellij.rd.viewBinder"
  private val binders = java.util.concurrent.ConcurrentHashMap<String, ViewBinder<*>>()

  /** The model's view, or null when no binder is registered for it. */
  fun bind(viewModel: BeControl, lifetime: Lifetime): JComponent? {
    val elements = PluginXml.getInstance().getExtensionElements(EP_NAME)
    val element = generateSequence<Class<*>>(viewModel.javaClass) { it.superclass }
      .firstNotNullOfOrNull { type -> elements.firstOrNull { it.getAttribute("forClass") == type.name } } ?: return null
    val className = element.getAttribute("implementationClass")
    @Suppress("UNCHECKED_CAST")
    val binder = binders.getOrPut(className) { PluginXml.instantiate(className) as ViewBinder<*> } as ViewBinder<BeControl>
    return binder.bind(viewModel, lifetime)
  }
}

/** The host's actions as action controls for the client of [session]. */
class BeActionManager private constructor(private val session: ClientAppSession) {
  /** The action as a control, or null when it has no model for this client. */
  fun getBeAction(lifetime: Lifetime, action: AnAction): BeBackendIdeAction? = toBeModel(action, lifetime, session)?.let { BeBackendIdeAction(it) }

  companion object {
    fun getInstance(session: ClientAppSession): BeActionManager = BeActionManager(session)
  }
}

/** Whether the component is showing, kept up to date as it is added, removed, shown and hidden. */
fun showingProperty(component: Component): IPropertyView<Boolean> {
  val property = Property(component.isShowing)
  component.addHierarchyListener(object : HierarchyListener {
    override fun hierarchyChanged(e: HierarchyEvent) {
      if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) property.set(component.isShowing)
    }
  })
  return property
}

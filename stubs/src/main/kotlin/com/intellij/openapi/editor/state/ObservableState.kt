// Stand-in for the IDE platform: observable editor state, a set of named properties that tell listeners of each change.
package com.intellij.openapi.editor.state

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

fun interface ObservableStateListener {
  fun propertyChanged(event: PropertyChangeEvent)

  class PropertyChangeEvent(val state: ObservableState, val propertyName: String, val oldValue: Any?, val newValue: Any?)
}

abstract class ObservableState {
  private val properties = ArrayList<StateProperty<*>>()
  private val listeners = CopyOnWriteArrayList<ObservableStateListener>()

  @Suppress("PropertyName")
  val __properties: List<StateProperty<*>> get() = properties

  fun addPropertyChangeListener(listener: ObservableStateListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  /** A property whose value travels to the frontend as JSON. */
  protected fun <T> transferable(initial: T, serializer: KSerializer<T>, alwaysTransfer: Boolean = false) =
    register(TransferableObjectStateProperty(initial, serializer, alwaysTransfer))

  protected fun <T> property(initial: T) = register(ObjectStateProperty(initial))

  private fun <T, P : StateProperty<T>> register(property: P) = PropertyDelegateProvider<ObservableState, P> { _, kProperty ->
    property.name = kProperty.name
    properties.add(property)
    property
  }

  internal fun fire(name: String, oldValue: Any?, newValue: Any?) {
    val event = ObservableStateListener.PropertyChangeEvent(this, name, oldValue, newValue)
    listeners.forEach { it.propertyChanged(event) }
  }
}

interface StateProperty<T> : ReadWriteProperty<ObservableState, T> {
  var name: String?

  fun getValue(state: ObservableState): T

  override fun getValue(thisRef: ObservableState, property: KProperty<*>): T = getValue(thisRef)
}

open class ObjectStateProperty<T>(private val defaultValue: T) : StateProperty<T> {
  override var name: String? = null

  protected var value: T = defaultValue

  /** Whether a value other than the default was set. */
  var isValueOverridden: Boolean = false
    private set

  override fun getValue(state: ObservableState): T = value

  override fun setValue(thisRef: ObservableState, property: KProperty<*>, value: T) {
    val old = this.value
    this.value = value
    isValueOverridden = value != defaultValue
    if (old != value) thisRef.fire(property.name, old, value)
  }
}

interface TransferableProperty<T> : StateProperty<T> {
  fun encodeToString(): String
}

class TransferableObjectStateProperty<T>(defaultValue: T, private val serializer: KSerializer<T>, val alwaysTransfer: Boolean) :
  ObjectStateProperty<T>(defaultValue), TransferableProperty<T> {
  override fun encodeToString(): String = Json.encodeToString(serializer, value)
}

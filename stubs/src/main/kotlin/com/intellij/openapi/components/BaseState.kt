// Stand-in for the IDE platform: a state class whose properties are declared through delegates with their defaults.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  private class Stored<T>(private var value: T) : ReadWriteProperty<BaseState, T> {
    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    /**
     * Setting a value counts no modification, unlike the platform's BaseState.
     */
    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      this.value = value
    }
  }

  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = Stored(defaultValue)

  protected fun property(initialValue: Float): ReadWriteProperty<BaseState, Float> = Stored(initialValue)

  protected fun <K : Any, V : Any> map(): ReadWriteProperty<BaseState, MutableMap<K, V>> = Stored(LinkedHashMap())
}

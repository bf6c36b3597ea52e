// Stand-in for the IDE platform: the settings store of the application.
package com.intellij.openapi.components.impl.stores

import com.intellij.configurationStore.StateStorageManager
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.impl.ApplicationImpl

interface IComponentStore {
  val storageManager: StateStorageManager
}

val Application.stateStore: IComponentStore get() = (this as ApplicationImpl).componentStore

@JvmName("stateStoreOf")
fun Application.getStateStore(): IComponentStore = stateStore

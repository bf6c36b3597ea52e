// Stand-in for the IDE platform: the application's store of settings: its persistent components with the files they are saved in, the writing of settings files, and reloading components when their files change.
package com.intellij.configurationStore

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.State
import com.intellij.openapi.components.impl.stores.IComponentStore
import com.intellij.util.containers.ContainerUtil
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface ComponentInitializationListener {
  fun onComponentInitialized(stateSpec: State?)
}

/** Told of the settings files the store writes and deletes, by their paths relative to the options folder. */
interface OperationListener {
  fun onWrite(fileSpec: String, content: ByteArray, roamingType: RoamingType)

  fun onDelete(fileSpec: String, roamingType: RoamingType)
}

class StateStorageManager internal constructor() {
  private val listeners = CopyOnWriteArrayList<OperationListener>()

  /** The listener is told until [parentDisposable] is disposed. */
  fun addOperationListener(listener: OperationListener, parentDisposable: Disposable) {
    ContainerUtil.add(listener, listeners, parentDisposable)
  }

  /** Writes a settings file of the options folder, as the host does when it saves settings. */
  fun write(fileSpec: String, content: ByteArray, roamingType: RoamingType) {
    val file = PathManager.getOptionsDir().resolve(fileSpec)
    Files.createDirectories(file.parent)
    Files.write(file, content)
    listeners.forEach { it.onWrite(fileSpec, content, roamingType) }
  }

  fun delete(fileSpec: String, roamingType: RoamingType) {
    if (Files.deleteIfExists(PathManager.getOptionsDir().resolve(fileSpec))) listeners.forEach { it.onDelete(fileSpec, roamingType) }
  }
}

class ComponentInfo(val component: PersistentStateComponent<*>, val stateSpec: State?)

open class ComponentStoreImpl internal constructor(private val load: (PersistentStateComponent<*>) -> Unit) : IComponentStore {
  override val storageManager: StateStorageManager = StateStorageManager()

  private val initializationListeners = CopyOnWriteArrayList<ComponentInitializationListener>()
  private val byName = ConcurrentHashMap<String, ComponentInfo>()

  /** The components created so far, by state name. */
  val components: Map<String, ComponentInfo> get() = byName

  fun addComponentInitializationListener(listener: ComponentInitializationListener) {
    initializationListeners += listener
  }

  /** A component was created and loaded. */
  fun initComponent(component: PersistentStateComponent<*>) {
    val spec = getStateSpec(component.javaClass)
    byName[spec?.name ?: component.javaClass.name] = ComponentInfo(component, spec)
    initializationListeners.forEach { it.onComponentInitialized(spec) }
  }

  internal fun reloadComponent(name: String) = byName[name]?.let { load(it.component) }

  internal fun reload(fileSpecs: Collection<String>) =
    byName.values.filter { info -> info.stateSpec?.storages?.any { it.value in fileSpecs } == true }.forEach { load(it.component) }
}

fun getStateSpec(aClass: Class<*>): State? = aClass.getAnnotation(State::class.java)

/** Loads again the components saved in the changed or deleted files; a deleted file gives a component its defaults. */
@Suppress("RedundantSuspendModifier")
suspend fun reloadComponents(store: ComponentStoreImpl, changedFileSpecs: List<String>, deletedFileSpecs: List<String>) =
  store.reload(changedFileSpecs + deletedFileSpecs)

// Stand-in for the IDE platform: the service container behind the application, projects and client sessions.
package com.intellij.serviceContainer

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.launchingClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class ComponentManagerImpl(internal val parent: ComponentManagerImpl?) : UserDataHolderBase(), ComponentManagerEx, Disposable {
  /** "app" or "project": the plugin.xml service level this container serves. */
  internal abstract val serviceLevel: String

  @get:JvmName("scope")
  val coroutineScope: CoroutineScope =
    CoroutineScope(SupervisorJob(parent?.coroutineScope?.coroutineContext?.get(Job)) + Dispatchers.Default + launchingClientId)

  override fun getCoroutineScope(): CoroutineScope = coroutineScope

  private val services = LinkedHashMap<Class<*>, Any>()

  @Volatile
  private var disposed = false

  /** The values a service constructor may ask for. */
  protected open fun injectables(): Array<Any> = arrayOf(this, coroutineScope)

  /** The client whose own services this container holds; they are made under its id. */
  protected open val servicesClientId: ClientId? get() = null

  /** The session that holds per-client services for the current client id. */
  protected open fun currentClientManager(): ComponentManagerImpl? = null

  /** Whether this container holds the per-client services registered with this `client` attribute. */
  protected open fun holdsClientServices(client: String): Boolean = false

  /** Where services that are not per-client are looked up instead of here. */
  protected open fun sharedServicesHolder(): ComponentManagerImpl? = null

  /** Where the state of this container's persistent components is saved; null saves nothing. */
  protected open fun stateStorageDir(): Path? = null

  /** Told of each persistent component created and loaded here. */
  protected open fun componentLoaded(component: PersistentStateComponent<*>) {}

  override fun <T> getService(serviceClass: Class<T>): T? {
    synchronized(services) {
      @Suppress("UNCHECKED_CAST")
      services[serviceClass]?.let { return it as T }
    }
    if (disposed) return null
    val descriptor = PluginXml.getInstance().findService(serviceLevel, serviceClass.name)
    if (descriptor != null && descriptor.serviceInterface != serviceClass.name) {
      // Asked for by its implementation: the same instance as for its interface.
      return serviceClass.cast(getService(PluginXml.loadClass(descriptor.serviceInterface)))
    }
    if (descriptor?.client != null) {
      if (holdsClientServices(descriptor.client)) return create(serviceClass, descriptor.implementation)
      val target = currentClientManager() ?: return null
      return if (target !== this) target.getService(serviceClass) else null
    }
    sharedServicesHolder()?.let { return it.getService(serviceClass) }
    if (descriptor != null) return create(serviceClass, descriptor.implementation)
    val light = serviceClass.getAnnotation(Service::class.java)
    if (light != null && (light.value.isEmpty() || light.value.any { it.name.equals(serviceLevel, ignoreCase = true) })) {
      return create(serviceClass, serviceClass.name)
    }
    return null
  }

  override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? {
    synchronized(services) {
      @Suppress("UNCHECKED_CAST")
      return services[serviceClass] as T?
    }
  }

  override suspend fun <T : Any> getServiceAsync(keyClass: Class<T>): T =
    getService(keyClass) ?: error("Cannot find service ${keyClass.name} in $this")

  override fun getServiceImplementation(key: Class<*>): Class<*>? =
    PluginXml.getInstance().findService(serviceLevel, key.name)?.let { PluginXml.loadClass(it.implementation) }
      ?: key.takeIf { c -> c.getAnnotation(Service::class.java) != null }

  private fun <T> create(key: Class<T>, implementation: String): T {
    synchronized(services) {
      @Suppress("UNCHECKED_CAST")
      services[key]?.let { return it as T }
      val make = { PluginXml.instantiate(implementation, *injectables()) }
      val instance = servicesClientId?.let { ClientId.withClientId(it, make) } ?: make()
      services[key] = instance
      if (instance is PersistentStateComponent<*>) {
        StateStore.load(instance, stateStorageDir())
        componentLoaded(instance)
      }
      @Suppress("UNCHECKED_CAST")
      return instance as T
    }
  }

  /** Creates the services of this container that plugin.xml marks with preload="true". */
  fun preloadServices(descriptors: List<PluginXml.ServiceDescriptor>) {
    for (d in descriptors) {
      if (d.preload) getService(PluginXml.loadClass(d.serviceInterface))
    }
  }

  override fun isDisposed(): Boolean = disposed

  override fun dispose() {
    if (disposed) return
    disposed = true
    // Services already made stay reachable while they are disposed, so one being disposed can still find another.
    val created = synchronized(services) { services.values.toList() }
    created.filterIsInstance<PersistentStateComponent<*>>().forEach { StateStore.save(it, stateStorageDir()) }
    for (service in created.asReversed()) {
      if (service is Disposable) Disposer.dispose(service)
    }
    synchronized(services) { services.clear() }
    coroutineScope.cancel()
  }

  abstract override fun getMessageBus(): MessageBus
}

fun getComponentManagerEx(componentManager: ComponentManager): ComponentManagerEx = componentManager as ComponentManagerEx

// Stand-in for the IDE platform: the application, its services, message bus and threads.
package com.intellij.openapi.application.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAwareComponentManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Computable
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.serviceContainer.PluginXml
import com.intellij.util.messages.MessageBus
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.impl.ActionManagerImpl
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.messages.impl.MessageBusImpl
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.util.concurrent.Future

open class ApplicationImpl : ComponentManagerImpl(null), Application, ClientAwareComponentManager {
  override val serviceLevel: String get() = "app"

  private val bus = MessageBusImpl(null) { topic ->
    PluginXml.getInstance().applicationListeners.filter { it.topic == topic }.map { PluginXml.instantiate(it.className, this) }
  }

  override fun getMessageBus(): MessageBus = bus

  /** The platform registers its action manager by its interface; asked for by it, the light service answers. */
  override fun <T> getService(serviceClass: Class<T>): T? =
    super.getService(serviceClass) ?: if (serviceClass == ActionManager::class.java) serviceClass.cast(super.getService(ActionManagerImpl::class.java)) else null

  /** Application settings are saved only where a configuration folder is set (ide.config.path). */
  override fun stateStorageDir(): java.nio.file.Path? = System.getProperty("ide.config.path")?.let { com.intellij.openapi.application.PathManager.getOptionsDir() }

  /** The application's persistent components and their settings files. */
  val componentStore: com.intellij.configurationStore.ComponentStoreImpl =
    com.intellij.configurationStore.ComponentStoreImpl { com.intellij.serviceContainer.StateStore.load(it, stateStorageDir()) }

  override fun componentLoaded(component: com.intellij.openapi.components.PersistentStateComponent<*>) = componentStore.initComponent(component)

  override fun currentClientManager(): ComponentManagerImpl? =
    ClientSessionsManager.getAppSession(ClientId.current) as? ComponentManagerImpl

  fun openProjects(): List<Project> = ProjectManager.getInstance().openProjects.toList()

  /** Runs the action under the client id that was current when it was scheduled. */
  private fun withCurrentClientId(runnable: Runnable): Runnable {
    val clientId = ClientId.currentOrNull
    return Runnable { ClientId.withExplicitClientId(clientId) { runnable.run() } }
  }

  override fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(withCurrentClientId(runnable))

  /**
   * The modality state is ignored in this stub, so the runnable can run while a modal dialog is
   * open; the platform holds it back until that modality ends.
   */
  override fun invokeLater(runnable: Runnable, state: ModalityState) = invokeLater(runnable)

  override fun invokeAndWait(runnable: Runnable) {
    if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(withCurrentClientId(runnable))
  }

  override fun isDispatchThread(): Boolean = EventQueue.isDispatchThread()

  override fun assertIsDispatchThread() {
    if (!isDispatchThread) com.intellij.openapi.diagnostic.Logger.getInstance(ApplicationImpl::class.java).error("Access is allowed from the event dispatch thread only")
  }

  /**
   * No read lock is taken in this stub, here or in the overload below; the platform holds the read
   * lock while the action runs.
   */
  override fun runReadAction(action: Runnable) = action.run()

  override fun <T> runReadAction(computation: Computable<T>): T = computation.compute()

  private val listeners = java.util.concurrent.CopyOnWriteArrayList<com.intellij.openapi.application.ApplicationListener>()

  override fun addApplicationListener(listener: com.intellij.openapi.application.ApplicationListener, parent: com.intellij.openapi.Disposable) {
    listeners.add(listener)
    com.intellij.openapi.util.Disposer.register(parent) { listeners.remove(listener) }
  }

  /**
   * This stub only locks on this object and sends writeActionStarted; the platform also takes the
   * write lock and sends beforeWriteActionStart, writeActionFinished and afterWriteActionFinished
   * to the listeners.
   */
  override fun runWriteAction(action: Runnable) = synchronized(this) {
    listeners.forEach { it.writeActionStarted(action) }
    action.run()
  }

  override fun <T> runWriteAction(computation: Computable<T>): T = synchronized(this) {
    listeners.forEach { it.writeActionStarted(computation) }
    computation.compute()
  }

  override fun executeOnPooledThread(action: Runnable): Future<*> = AppExecutorUtil.getAppExecutorService().submit(action)

  override fun isUnitTestMode(): Boolean = java.lang.Boolean.getBoolean("idea.is.unit.test")

  override fun isHeadlessEnvironment(): Boolean = GraphicsEnvironment.isHeadless()

  override fun isInternal(): Boolean = java.lang.Boolean.getBoolean("idea.is.internal")

  override fun isEAP(): Boolean = false

  /** Unless a listener vetoes it: closes the projects and disposes the application; outside unit-test mode the process ends. */
  override fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    if (listeners.any { !it.canExitApplication() }) return
    for (project in openProjects()) com.intellij.openapi.project.ex.ProjectManagerEx.getInstanceEx().forceCloseProject(project)
    com.intellij.openapi.util.Disposer.dispose(this)
    if (!isUnitTestMode) System.exit(0)
  }

  override fun dispose() {
    super.dispose()
    com.intellij.openapi.util.Disposer.dispose(bus)
  }
}

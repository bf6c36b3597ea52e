// Stand-in for the IDE platform: a project opened from a directory, with its services and message bus.
package com.intellij.openapi.project.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.client.ClientAwareComponentManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.DefaultProjectFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.util.Disposer
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.serviceContainer.PluginXml
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.impl.MessageBusImpl
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

open class ProjectImpl(private val baseDir: Path?, private val projectName: String, private val isDefaultProject: Boolean = false) :
  ComponentManagerImpl(ApplicationManager.getApplication() as ApplicationImpl), Project, ClientAwareComponentManager {
  override val serviceLevel: String get() = "project"

  private val bus = MessageBusImpl(ApplicationManager.getApplication().messageBus as MessageBusImpl) { topic ->
    PluginXml.getInstance().projectListeners.filter { it.topic == topic }.map { PluginXml.instantiate(it.className, this) }
  }

  override fun getMessageBus(): MessageBus = bus

  override fun currentClientManager(): ComponentManagerImpl? =
    ClientSessionsManager.getProjectSession(this, ClientId.current) as? ComponentManagerImpl

  override fun getName(): String = projectName

  override fun getBasePath(): String? = baseDir?.toString()

  override fun stateStorageDir(): Path? = baseDir?.resolve(".idea")

  override fun getLocationHash(): String = projectName + Integer.toHexString((baseDir?.toString() ?: "").hashCode())

  override fun getProjectFilePath(): String? = baseDir?.resolve(".idea/misc.xml")?.toString()

  override fun isOpen(): Boolean = !isDisposed && ProjectManager.getInstance().openProjects.contains(this)

  override fun isDefault(): Boolean = isDefaultProject

  override fun isInitialized(): Boolean = !isDisposed

  override fun dispose() {
    super.dispose()
    Disposer.dispose(bus)
  }

  override fun toString(): String = "Project(name=$projectName, dir=$baseDir)"
}

@Service
class ProjectManagerImpl : ProjectManagerEx() {
  private val projects = CopyOnWriteArrayList<Project>()

  override fun getOpenProjects(): Array<Project> = projects.toTypedArray()

  override fun getDefaultProject(): Project = DefaultProjectFactory.getInstance().defaultProject

  /**
   * This stub only registers the project and sends projectOpened. Unlike the platform, it loads no
   * stored settings and runs no startup or ProjectActivity work.
   */
  override fun openProject(projectDir: Path): Project {
    val project = ProjectImpl(projectDir, projectDir.fileName?.toString() ?: projectDir.toString())
    projects.add(project)
    ApplicationManager.getApplication().messageBus.syncPublisher(ProjectManager.TOPIC).projectOpened(project)
    return project
  }

  /**
   * Nothing is saved in this stub: the project is sent projectClosingBeforeSave and then
   * force-closed. The platform first writes the project's settings.
   */
  override fun saveAndForceCloseProject(project: Project): Boolean {
    if (projects.contains(project)) ApplicationManager.getApplication().messageBus.syncPublisher(ProjectManager.TOPIC).projectClosingBeforeSave(project)
    return forceCloseProject(project)
  }

  override fun forceCloseProject(project: Project): Boolean {
    if (!projects.contains(project)) return false
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(ProjectManager.TOPIC)
    publisher.projectClosing(project)
    projects.remove(project)
    Disposer.dispose(project)
    publisher.projectClosed(project)
    return true
  }
}

@Service
class DefaultProjectFactoryImpl : DefaultProjectFactory() {
  private val defaultProjectInstance by lazy {
    ProjectImpl(null, "Default (Template) Project", isDefaultProject = true).also {
      ApplicationManager.getApplication().messageBus.syncPublisher(DefaultProjectListener.TOPIC).defaultProjectImplCreated(it)
    }
  }

  override fun getDefaultProject(): Project = defaultProjectInstance
}

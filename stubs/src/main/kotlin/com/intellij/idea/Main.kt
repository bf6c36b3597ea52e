// Stand-in for the IDE platform: the host program. It loads the plugin from META-INF/plugin.xml, creates the application services it marks preload, runs what the plugin registered to run at start-up, and opens the project directory it is given.
package com.intellij.idea

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.serviceContainer.ComponentManagerImpl
import com.intellij.serviceContainer.PluginXml
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

object Main {
  private val APP_INITIALIZED = ExtensionPointName<ApplicationInitializedListener>(
    "com.intellij.applicationInitializedListener", ApplicationInitializedListener::class.java)
  private val PROJECT_ACTIVITY = ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity", ProjectActivity::class.java)

  /** Starts the host as a remote development host, unless `-Didea.remote.dev.host=false` was given, and opens [projectDir]. */
  fun start(projectDir: Path): Project {
    System.getProperties().putIfAbsent("idea.remote.dev.host", "true")
    (ApplicationManager.getApplication() as ComponentManagerImpl).preloadServices(PluginXml.getInstance().services.filter { it.level == "app" && it.client == null })
    runBlocking {
      APP_INITIALIZED.extensionList.forEach { it.execute() }
    }
    val project = ProjectManagerEx.getInstanceEx().openProject(projectDir.toAbsolutePath().normalize())
    runBlocking {
      PROJECT_ACTIVITY.extensionList.forEach { it.execute(project) }
    }
    return project
  }

  @JvmStatic
  fun main(args: Array<String>) {
    start(Path.of(args.firstOrNull() ?: "."))
    // The host runs until its process is ended.
    Thread.currentThread().join()
  }
}

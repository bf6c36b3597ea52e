// Stand-in for the IDE platform: execution targets: their types, configurations, requests and prepared environments.
package com.intellij.execution.target

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import javax.swing.Icon

abstract class TargetEnvironmentConfiguration(val typeId: String) {
  open var projectRootOnTarget: String = ""
}

/** The runtime of a language (a JDK, an interpreter) on a target. */
abstract class LanguageRuntimeType<C>

abstract class TargetEnvironmentType<C : TargetEnvironmentConfiguration>(val id: String) {
  abstract val displayName: String
  abstract val icon: Icon

  /** Whether processes of this target run on this machine. */
  open fun isLocalTarget(): Boolean = false

  abstract fun createDefaultConfig(): C
  abstract fun duplicateConfig(config: C): C
  abstract fun createEnvironmentRequest(project: Project?, config: C): TargetEnvironmentRequest
  abstract fun createConfigurable(project: Project, config: C, defaultLanguage: LanguageRuntimeType<*>?, parentConfigurable: Configurable?): Configurable

  /** What saves and loads the configuration's settings. */
  abstract fun createSerializer(config: C): PersistentStateComponent<*>
}

/** Tells the user how preparing an environment goes. */
interface TargetProgressIndicator {
  fun addText(text: String, key: Key<*>)
  fun stopWithErrorMessage(text: String)
}

/** A command line to run on a target: the command, its environment and working directory there. */
class TargetedCommandLine(val command: List<String>, val environment: Map<String, String> = emptyMap(), val workingDirectory: String? = null)

interface TargetEnvironmentRequest {
  /** May block while the environment is set up. */
  fun prepareEnvironment(progressIndicator: TargetProgressIndicator): TargetEnvironment
}

abstract class TargetEnvironment(open val request: TargetEnvironmentRequest) {
  abstract fun createProcess(commandLine: TargetedCommandLine, indicator: ProgressIndicator): Process
}

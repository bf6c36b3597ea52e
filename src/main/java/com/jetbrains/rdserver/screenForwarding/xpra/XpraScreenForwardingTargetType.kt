/*
 * Registers xpra screen forwarding as a local target environment type. It refuses to load when
 * screen forwarding is unavailable. It has no per-target settings: the configuration editor is an
 * empty panel, and each environment request is a fresh
 * XpraScreenForwardingTargetEnvironmentRequest that ignores the project and the configuration. The
 * configuration object also acts as its own persistence component.
 */
package com.jetbrains.rdserver.screenForwarding.xpra

import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.extensions.ExtensionNotApplicableException
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.screenForwarding.isScreenForwardingAvailable
import javax.swing.Icon
import javax.swing.JComponent

class XpraScreenForwardingTargetType : TargetEnvironmentType<XpraScreenForwardingTargetEnvironmentConfiguration>(TYPE_ID) {

  init {
    // Throwing ExtensionNotApplicableException from init tells the extension system to skip this
    // type, so it never appears where forwarding cannot run.
    if (!isScreenForwardingAvailable())
      throw ExtensionNotApplicableException.create()
  }

  companion object {
    const val TYPE_ID: String = "screenForwardingXpra"

  }

  override fun isLocalTarget(): Boolean = true


  override fun createEnvironmentRequest(project: Project?, config: XpraScreenForwardingTargetEnvironmentConfiguration): TargetEnvironmentRequest {
    return XpraScreenForwardingTargetEnvironmentRequest()
  }

  override fun createConfigurable(project: Project, config: XpraScreenForwardingTargetEnvironmentConfiguration, defaultLanguage: LanguageRuntimeType<*>?, parentConfigurable: Configurable?): Configurable {
    // The panel is empty, isModified is always false, and apply does nothing, so the settings
    // dialog shows no editable fields for this target.
    return object : Configurable { // No additional configurable:
      override fun createComponent(): JComponent  = panel {}
      override fun isModified(): Boolean = false
      override fun apply() {}
      override fun getDisplayName(): String = TYPE_ID

    }
  }

  override val displayName: String get() {
    return SplitBackendBundle.message("screen.forwarding.target.xpra.type.name")
  }

  override val icon: Icon get() {
    return AllIcons.CodeWithMe.CwmScreenOn
  }

  override fun createDefaultConfig(): XpraScreenForwardingTargetEnvironmentConfiguration = XpraScreenForwardingTargetEnvironmentConfiguration()

  /**
   * A new default configuration is built; nothing is read from the passed config, which holds no
   * settings that the shown code uses.
   */
  override fun duplicateConfig(config: XpraScreenForwardingTargetEnvironmentConfiguration): XpraScreenForwardingTargetEnvironmentConfiguration = XpraScreenForwardingTargetEnvironmentConfiguration()


  override fun createSerializer(config: XpraScreenForwardingTargetEnvironmentConfiguration): PersistentStateComponent<*> {
    // The config is returned as is, so it must itself implement PersistentStateComponent for its
    // state to be saved.
    return config
  }

}

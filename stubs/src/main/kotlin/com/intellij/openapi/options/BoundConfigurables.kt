// Stand-in for the IDE platform: settings pages whose UI is a DSL panel bound to the settings.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

abstract class BoundConfigurable(private val displayName: String, private val helpTopic: String? = null) : Configurable {
  private var panel: DialogPanel? = null

  abstract fun createPanel(): DialogPanel

  override fun getDisplayName(): String = displayName

  override fun getHelpTopic(): String? = helpTopic

  override fun createComponent(): JComponent = panel ?: createPanel().also { panel = it }

  override fun isModified(): Boolean = panel?.isModified() ?: false

  override fun apply() {
    panel?.apply()
  }

  override fun reset() {
    panel?.reset()
  }

  override fun disposeUIResources() {
    panel = null
  }
}

abstract class BoundSearchableConfigurable(displayName: String, helpTopic: String, private val id: String = helpTopic) :
  BoundConfigurable(displayName, helpTopic), SearchableConfigurable {
  override fun getId(): String = id
}

// Stand-in for the IDE platform: the kinds of code vision entries, and the project model that runs their extra actions.
package com.intellij.codeInsight.codeVision.ui.model

import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionHost
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import javax.swing.Icon

open class TextCodeVisionEntry(val text: String, providerId: String, icon: Icon? = null, longPresentation: String = text, tooltip: String = "") :
  CodeVisionEntry(providerId, icon, longPresentation, tooltip)

class RichTextCodeVisionEntry(val text: String, providerId: String, icon: Icon? = null, longPresentation: String = text, tooltip: String = "") :
  CodeVisionEntry(providerId, icon, longPresentation, tooltip)

class CounterCodeVisionEntry(val count: String, val text: String, providerId: String, icon: Icon? = null, longPresentation: String = text, tooltip: String = "") :
  CodeVisionEntry(providerId, icon, longPresentation, tooltip)

class ZombieCodeVisionEntry(val count: String, val text: String, providerId: String, icon: Icon? = null, longPresentation: String = text, tooltip: String = "") :
  CodeVisionEntry(providerId, icon, longPresentation, tooltip)

class ZeroWidthCodeVisionEntry(providerId: String, icon: Icon? = null, longPresentation: String = "", tooltip: String = "") :
  CodeVisionEntry(providerId, icon, longPresentation, tooltip)

@Service(Service.Level.PROJECT)
class ProjectCodeVisionModel(private val project: Project) {
  /**
   * Unlike the platform, which handles its own settings and hide action ids before asking a
   * provider, this stub passes every action id to the provider whose id matches the entry.
   */
  fun handleLensExtraAction(editor: Editor, range: TextRange, entry: CodeVisionEntry, actionId: String) {
    project.service<CodeVisionHost>().providers
      .firstOrNull { it.id == entry.providerId }?.handleExtraAction(editor, range, entry, actionId)
  }
}

/*
 * Converts a language console's editors panel into a BeConsole built from two editor models, the
 * history output editor and the command input editor. Each editor's content component is converted
 * through toBeModel and then wrapped with the action behaviours of that editor's outer component.
 * The prompt is copied into the model, and it is rebuilt whenever the prompt decorator reports a
 * change, until the lifetime ends.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.execution.console.ConsolePromptDecorator
import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.console.LanguageConsoleImpl.ConsoleEditorsPanel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeConsole
import com.jetbrains.ide.model.uiautomation.BeConsolePrompt
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ActionConverterUtil

class LanguageConsoleViewImplConverter : RdConverter<ConsoleEditorsPanel> {
  override fun convert(component: ConsoleEditorsPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val console = component.console
    val editor: Editor? = console.editor
    val commandEditor: EditorEx = console.consoleEditor

    UIUtil.markAsShowing(component, true)

    // The history editor is typed as nullable, so the !! throws here if the console has none.
    val beHistory = toBeEditor(editor!!, trackOptions, lifetime)
    val beCommand = toBeEditor(
      commandEditor,
      trackOptions,
      lifetime
    )

    // The action behaviours come from the editor's outer component, while the wrapped model was
    // built from its content component.
    val editorModel = ActionConverterUtil.wrapWithActionBehaviors(trackOptions, editor.component, beHistory, lifetime)

    val editorModelWithActions = ActionConverterUtil.wrapWithActionBehaviors(trackOptions, commandEditor.component, beCommand, lifetime)

    val consoleModel = BeConsole(editorModel, editorModelWithActions)
    bindPrompt(consoleModel, lifetime, console)

    return consoleModel
  }

  private fun bindPrompt(consoleModel: BeConsole, lifetime: Lifetime, console: LanguageConsoleImpl) {
    val decorator = console.consolePromptDecorator

    // Builds a fresh snapshot of the prompt. The attribute key name is null when the prompt
    // attributes carry no key.
    fun createPromptModel(decorator: ConsolePromptDecorator): BeConsolePrompt {
      val mainPrompt = decorator.getMainPrompt()
      val innerPrompt = decorator.getIndentPrompt()
      val attributesKey = decorator.getPromptAttributes().getAttributesKey()
      val attributeKeyModel = attributesKey?.externalName
      return BeConsolePrompt(mainPrompt, innerPrompt, attributeKeyModel)
    }

    consoleModel.prompt.set(createPromptModel(decorator))

    // The listener is tied to a disposable nested in the lifetime, so it is removed when the
    // lifetime ends. Each change replaces the whole prompt model.
    decorator.addChangeListener({ consoleModel.prompt.set(createPromptModel(decorator)) }, lifetime.createNestedDisposable())
  }

  /**
   * Only the editor's content component is converted. The editor object itself is not part of the
   * model.
   */
  private fun toBeEditor(editor: Editor, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    return toBeModel(editor.contentComponent, trackOptions, lifetime)
  }
}

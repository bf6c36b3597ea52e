/*
 * Converts an EditorTextField into a single-line BeEditorTextField whose inner editor model comes
 * from EditorComponentImplConverter. Default component properties are copied and tracked. The
 * preferred size is read only once, at conversion. setEditor keeps the inner editor current: it
 * registers a factory listener that, when the field's editor is released, removes itself and binds
 * whatever editor the field reports next.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.EditorTextField
import com.intellij.ui.util.preferredHeight
import com.intellij.ui.util.preferredWidth
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorImpl
import com.jetbrains.ide.model.uiautomation.BeEditorTextField
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil.trackComponentDefaultProperties

class EditorTextFieldConverter : RdConverter<EditorTextField> {
  override fun convert(component: EditorTextField, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val editor = component.getEditor(true)
    // When no editor comes back yet, the field is given a disposable nested in the lifetime
    // through setDisposedWith.
    if (editor == null) component.setDisposedWith(lifetime.createNestedDisposable())

    val beEditorTextField = BeEditorTextField(isViewer = component.isViewer, isMultiline = false)

    beEditorTextField.initDefaultProperties(component)

    setEditor(beEditorTextField, component, trackOptions, lifetime)

    return beEditorTextField
      .also { beControl ->
        component.trackComponentDefaultProperties(trackOptions, beControl, lifetime)
      }
      .withPreferredSize(component.preferredWidth, component.preferredHeight)
  }

  private fun setEditor(
    beEditorTextField: BeEditorTextField,
    component: EditorTextField,
    trackOptions: TrackOptions,
    lifetime: Lifetime,
  ) {
    // The editor is fetched under the session's client id. When none comes back, no release
    // listener is registered and the model's editor property keeps its current value.
    val editor = ClientId.withClientId(trackOptions.session.clientId) { component.getEditor(true) } ?: return
    val beEditor: BeControl = EditorComponentImplConverter().convertEditor(editor, trackOptions, lifetime)

    val listenerDisposable = lifetime.createNestedDisposable()

    // Rebinds the field once its current editor is released
    val editorReleaseListener = object : EditorFactoryListener {
      override fun editorReleased(event: EditorFactoryEvent) {
        if (event.editor == editor) {
          // Disposing first removes this listener before the recursive call registers a new one
          // for the replacement editor, so listeners do not pile up across rebinds.
          Disposer.dispose(listenerDisposable)
          setEditor(beEditorTextField, component, trackOptions, lifetime)
        }
      }
    }
    EditorFactory.getInstance().addEditorFactoryListener(editorReleaseListener, listenerDisposable)

    // The release listener is already installed at this point, so rebinding still happens when the
    // conversion returns something other than BeEditorImpl. Such a result is simply not stored.
    if (beEditor !is BeEditorImpl) return

    beEditorTextField.editor.set(beEditor)
  }
}

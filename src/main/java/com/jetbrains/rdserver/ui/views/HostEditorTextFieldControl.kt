/*
 * Builds a SynchronizedEditorTextField for a BeEditorTextField model. Each time the model's editor
 * property emits, it resolves the matching host editor through HostEditorImplControl.getEditor and
 * installs it in the field. The field is returned without waiting for an editor.
 */
package com.jetbrains.rdserver.ui.views

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorTextField
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.views.customControls.SynchronizedEditorTextField
import com.jetbrains.rd.ui.bindable.views.utils.bindDefaultProperties
import com.jetbrains.rd.util.lifetime.Lifetime

import javax.swing.JComponent

class HostEditorTextFieldControl : ViewBinder<BeEditorTextField> {
  override fun bind(viewModel: BeEditorTextField, lifetime: Lifetime): JComponent {
    val editorTextField = SynchronizedEditorTextField(viewModel.shouldHaveBorder)
    (viewModel as BeControl).bindDefaultProperties(lifetime, editorTextField)
    viewModel.editor.advise(lifetime) {
      // A new HostEditorImplControl is created only to reuse its lookup. Each emission gets a new
      // copy tied to the whole bind lifetime.
      val editor = HostEditorImplControl().getEditor(it, lifetime)
      if (editor != null) {
        editorTextField.setEditor(editor)
      }
      else {
        // On a miss setEditor is not called, so the field keeps whatever editor it had.
        logger<HostEditorTextFieldControl>().warn(Throwable("Editor not found"))
      }
    }

    return editorTextField
  }
}

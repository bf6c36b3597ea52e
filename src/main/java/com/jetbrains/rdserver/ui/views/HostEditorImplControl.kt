/*
 * Turns a BeEditorImpl view model into a Swing component by finding the local editor whose text
 * control id for the current client session equals the model's editorId, then copying that editor
 * for the session. When no editor matches, bind logs a warning and returns a label instead.
 * HostEditorTextFieldControl also calls getEditor.
 */
package com.jetbrains.rdserver.ui.views

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.util.getApplication
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorImpl
import com.jetbrains.rd.ui.bindable.ViewBinder
import com.jetbrains.rd.ui.bindable.views.utils.bindDefaultProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.converters.copyEditor

import javax.swing.JComponent
import javax.swing.JLabel

class HostEditorImplControl : ViewBinder<BeEditorImpl> {
  override fun bind(viewModel: BeEditorImpl, lifetime: Lifetime): JComponent {
    val editor = getEditor(viewModel, lifetime)
    if (editor == null) {
      thisLogger().warn(Throwable("Can't create EditorImpl"))
      return JLabel("Can't create EditorImpl")
    }
    (viewModel as BeControl).bindDefaultProperties(lifetime, editor.component)
    return editor.component
  }

  fun getEditor(viewModel: BeEditorImpl, lifetime: Lifetime): EditorEx? {
    val session = ClientSessionsUtil.getCurrentSession(getApplication())
    val id = viewModel.editorId
    val allEditors = EditorFactory.getInstance().allEditors
    // The first editor in EditorFactory's list with a matching id wins. If none matches,
    // localEditor is null.
    val localEditor = allEditors.firstOrNull { BackendEditorHost.textControlIdForSession(it, session) == id }

    // A match that is not an EditorEx is treated like no match and yields null.
    val localEditorEx = localEditor as? EditorEx ?: return null
    return copyEditor(session, localEditorEx, lifetime)
  }
}

/*
 * Runs when a breadcrumbs panel is registered for a text editor owned by a non-local client. It
 * marks crumbs as available for that editor and attaches a BackendBreadcrumbListener. When the
 * panel is disposed, it clears the availability flag and the crumb session.
 */
package com.jetbrains.rdserver.editors.crumbs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.util.Disposer
import com.intellij.xml.breadcrumbs.BreadcrumbsInitListener
import com.intellij.xml.breadcrumbs.BreadcrumbsPanel
import com.jetbrains.rd.ide.editor.areCrumbsAvailable
import com.jetbrains.rd.ide.editor.crumbsSession
import com.jetbrains.rdserver.editors.BackendEditorHost

class BackendBreadcrumbsInitListener : BreadcrumbsInitListener {
  override fun breadcrumbsPanelRegistered(wrapper: BreadcrumbsPanel, fileEditor: FileEditor, manager: FileEditorManager) {

    if (fileEditor !is TextEditor) return
    val editor = fileEditor.editor
    // Editors owned by the local client stop here and get neither the flag nor a listener.
    if (ClientId.isLocal(ClientEditorManager.getClientId(editor))) return
    BackendEditorHost.getTextControlModel(editor)?.areCrumbsAvailable?.set(true)

    // The cleanup is tied to the panel wrapper, so closing the panel resets both properties, while
    // the listener is registered with the file editor as parent.
    @Suppress("RedundantSamConstructor")
    Disposer.register(
      wrapper,
      Disposable {
        BackendEditorHost.getTextControlModel(editor)?.areCrumbsAvailable?.set(false)
        BackendEditorHost.getTextControlModel(editor)?.crumbsSession?.set(null)
      }
    )
    wrapper.addBreadcrumbListener(BackendBreadcrumbListener(editor), fileEditor)
  }
}

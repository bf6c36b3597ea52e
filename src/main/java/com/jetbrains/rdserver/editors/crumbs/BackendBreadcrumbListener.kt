/*
 * Pushes breadcrumb changes from an editor to the crumb session of the client that owns it. If the
 * caret offset still matches the session's offset, the new crumbs go into that session. Otherwise
 * a new session is made at the current offset, filled with the crumbs, and published under the
 * local client id.
 */
package com.jetbrains.rdserver.editors.crumbs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.ui.components.breadcrumbs.Crumb
import com.intellij.util.application
import com.intellij.xml.breadcrumbs.BreadcrumbListener
import com.jetbrains.rd.ide.editor.crumbsSession
import com.jetbrains.rd.ide.model.CrumbSession
import com.jetbrains.rdserver.editors.BackendEditorHost

internal class BackendBreadcrumbListener(private val editor: Editor) : BreadcrumbListener {
  companion object {
    val logger = Logger.getInstance(BackendBreadcrumbListener::class.java)
  }

  override fun breadcrumbsChanged(crumbs: Iterable<Crumb>) {

    // The session is looked up under the editor's owning client id, so crumb actions later follow
    // that client's permissions; the cast throws if the current session is not a ClientAppSession.
    val session = ClientId.withClientId(ClientEditorManager.getClientId(editor)) {
      ClientSessionsUtil.getCurrentSession(application)
    } as ClientAppSession
    val offset = editor.caretModel.offset
    val crumbSession = BackendEditorHost.getTextControlModel(editor)?.crumbsSession?.value
    logger.trace("updating crumbs for ${BackendEditorHost.textControlIdForSession(editor, session)}, offset: $offset")
    // Example: the session was requested at offset 10 and the caret is now at 25, so that session
    // is replaced by one at 25.
    if (crumbSession == null || offset != crumbSession.offset) {
      // session is obsolete
      logger.trace("offsets don't match, setting new session. current offset: $offset, expected: ${crumbSession?.offset}")
      val newSession = CrumbSession(offset, 0).apply {
        // optimistically set crumbs for current offset
        this.crumbs.set(crumbs.toModel(editor, session))
      }
      // The view handler in CrumbExtensionProvider ignores sessions set under the local id, so the
      // crumbs filled in here are not computed again.
      ClientId.withExplicitClientId(ClientId.localId) {
        BackendEditorHost.getTextControlModel(editor)?.crumbsSession?.set(newSession)
      }
    }
    else {
      crumbSession.crumbs.set(crumbs.toModel(editor, session))
    }
  }
}

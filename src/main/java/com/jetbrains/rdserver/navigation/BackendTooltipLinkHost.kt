/*
 * Receives tooltip link clicks for a project session, looks up the editor they came from, and
 * passes the rejoined link reference to the tooltip link handlers.
 */
package com.jetbrains.rdserver.navigation

import com.intellij.codeInsight.hint.TooltipLinkHandlerEP
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.NavigationModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.editors.BackendEditorHost

/**
 * Handles link clicks made in tooltips on the client.
 */
class BackendTooltipLinkHost : SolutionExtListener<NavigationModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: NavigationModel) {
    model.tooltipLinkClicked.advise(lifetime) {
      val editorHost = BackendEditorHost.getInstance(session.appSession)
      // A click whose editor id does not match a remote editor owned by this session is ignored.
      val editor = editorHost.tryGetOwnRemoteEditor(it.editorId) ?: return@advise
      TooltipLinkHandlerEP.handleLink(it.refPrefix + it.refSuffix, editor)
    }
  }
}

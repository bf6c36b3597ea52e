/*
 * Answers client requests for the link range under the pointer during Ctrl-click browsing. One
 * suspend handler is registered on the protocol model's elementRange call; it finds the client's
 * remote editor and that editor's PSI file, then asks each registered backend fetcher in turn for
 * a result. A null reply means no link to highlight.
 */
package com.jetbrains.rdserver.codeInsight

import com.intellij.openapi.application.readAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.psi.PsiManager
import com.jetbrains.rd.ide.model.BrowseMode
import com.jetbrains.rd.ide.model.HyperlinkHighlightingArgs
import com.jetbrains.rd.ide.model.hyperlinkHighlightingModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.BackendEditorHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackendCtrlClickHost(private val session: ClientProjectSession) : LifetimedService() {

  companion object {
    private val EP_NAME: ExtensionPointName<BackendHyperlinkFetcher> =
      ExtensionPointName("com.intellij.rdserver.backendHyperlinkFetcher")
  }

  init {
    // Binding runs on the UI thread under serviceLifetime, so the handler lives exactly as long as
    // this service.
    serviceLifetime.launchOnUi { bindWithModel() }
  }

  fun bindWithModel() {
    // The handler keeps the caller's client id across suspension, so per-client lookups such as
    // tryGetOwnRemoteEditor see the requesting client.
    session.protocolModel.hyperlinkHighlightingModel.elementRange.setSuspendPreserveClientId(
      change = { _, args: HyperlinkHighlightingArgs ->
        val remoteEditor = BackendEditorHost.getInstance(session.appSession).tryGetOwnRemoteEditor(args.editorId)

        if (args.mode == BrowseMode.None) return@setSuspendPreserveClientId null

        withContext(Dispatchers.Default) {
          // PSI lookup needs a read action; an editor that is not an EditorEx, or has no virtual
          // file, gives a null psiFile.
          val psiFile = readAction { (remoteEditor as? EditorEx)?.virtualFile?.let { PsiManager.getInstance(session.project).findFile(it) } }

          if (remoteEditor == null || psiFile == null) return@withContext null

          // The first fetcher that yields a result wins.
          for (backendHyperlinkFetcher in EP_NAME.extensionList) {
            // Fetchers are tried in extension-list order, so registration order decides which
            // result is used.
            backendHyperlinkFetcher.fetch(remoteEditor, psiFile, args)?.let { return@withContext it }
          }

          null
        }
      })
  }
}

/*
 * Default backend fetcher: within one read action it turns the requested browse mode and offset
 * into IntelliJ's Ctrl-mouse data and packs the first highlighted range and the hint text into a
 * protocol result. It returns null when the mode, the data or the hint is absent.
 */
package com.jetbrains.rdserver.codeInsight

import com.intellij.codeInsight.navigation.getCtrlMouseData
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.HyperlinkHighlightingArgs
import com.jetbrains.rd.ide.model.HyperlinkHighlightingResult
import com.jetbrains.rd.ide.model.HyperlinkHighlightingResultBase
import com.jetbrains.rdserver.toRdTextRange
import org.jetbrains.annotations.ApiStatus

/**
 * It's an internal EP representative.
 */
@ApiStatus.Internal
class BackendHyperlinkFetcherImpl : BackendHyperlinkFetcher {
  override suspend fun fetch(editor: Editor, psiFile: PsiFile, args: HyperlinkHighlightingArgs): HyperlinkHighlightingResultBase? =
    readAction {
      try {
        // BrowseMode.None maps to null here, so no resolution is attempted.
        val actionId = args.mode.toIntelliJ() ?: return@readAction null
        val data = getCtrlMouseData(actionId, editor, psiFile, args.offset) ?: return@readAction null
        val text = data.hintText ?: return@readAction null

        // Only the first of data.ranges is sent, converted to a protocol text range.
        HyperlinkHighlightingResult(data.ranges[0].toRdTextRange(), text)
      }
      // In Dumb Mode, entities cannot be resolved accurately, and no links are highlighted.
      catch (e: IndexNotReadyException) {
        // The caller gets a message to show instead of a null, so the client can tell indexing
        // from no target.
        createDumbModeHyperlinkResult()
      }
    }
}

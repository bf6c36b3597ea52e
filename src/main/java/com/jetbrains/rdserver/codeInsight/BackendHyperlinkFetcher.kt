package com.jetbrains.rdserver.codeInsight

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.HyperlinkHighlightingArgs
import com.jetbrains.rd.ide.model.HyperlinkHighlightingResultBase

/**
 * Finds the range to underline under the client's ctrl-hover; null lets the next fetcher try.
 */
interface BackendHyperlinkFetcher {
  /**
   * Suspends while fetching. A null answer, not an empty result, lets the next fetcher try.
   */
  suspend fun fetch(editor: Editor, psiFile: PsiFile, args: HyperlinkHighlightingArgs): HyperlinkHighlightingResultBase?
}

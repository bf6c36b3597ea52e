/*
 * Shared helpers for the fetchers: one maps a protocol browse mode to an IntelliJ go-to action id,
 * and the other builds the result sent while indexes are being updated.
 */
package com.jetbrains.rdserver.codeInsight

import com.intellij.codeInsight.CodeInsightBundle
import com.intellij.openapi.actionSystem.IdeActions
import com.jetbrains.rd.ide.model.BrowseMode
import com.jetbrains.rd.ide.model.HyperlinkHighlightingDumpModeResult
import org.jetbrains.annotations.Nls

/**
 * None yields null, which callers treat as nothing to look up; each of the other three listed
 * modes names the matching go-to action.
 */
internal fun BrowseMode.toIntelliJ(): String? = when (this) {
  BrowseMode.None -> null
  BrowseMode.Declaration -> IdeActions.ACTION_GOTO_DECLARATION
  BrowseMode.TypeDeclaration -> IdeActions.ACTION_GOTO_TYPE_DECLARATION
  BrowseMode.Implementation -> IdeActions.ACTION_GOTO_IMPLEMENTATION
  else -> TODO()
}

internal fun createDumbModeHyperlinkResult(): HyperlinkHighlightingDumpModeResult {
  // The text is taken from CodeInsightBundle, so it follows the IDE's locale.
  val message: @Nls String = CodeInsightBundle.message("notification.element.information.is.not.available.during.index.update")
  return HyperlinkHighlightingDumpModeResult(message)
}

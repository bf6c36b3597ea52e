/*
 * Turns syntax highlighters into SyntaxHighlighterModel objects for the client. accept takes
 * highlighters that either carry stored attribute keys or use LayeredTextAttributes as forced
 * attributes. createModel reads keys from those same two sources in the same order, so it relies
 * on accept having returned true first. The last key is treated as primary: it supplies keyModel
 * and the default properties, while the full key list is sent too.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.ex.util.LayeredTextAttributes
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.jetbrains.codeWithMe.model.SyntaxHighlighterModel
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rdserver.daemon.BackendHighlighterModelCreator
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.toModel

internal class SyntaxHighlighterModelCreator : BackendHighlighterModelCreator {
    override fun accept(highlighter: RangeHighlighterEx, contributor: BackendMarkupModelContributor): Boolean {
        return highlighter.textAttributesKeys != null || highlighter.forcedTextAttributes is LayeredTextAttributes
    }

    override fun createModel(highlighter: RangeHighlighterEx, contributor: BackendMarkupModelContributor): HighlighterModel? {
        val keys = highlighter.textAttributesKeys
            ?: (highlighter.forcedTextAttributes as LayeredTextAttributes).keys
        // An empty key list yields no model, which also keeps last() below from throwing.
        if (keys.isEmpty()) return null
        val keysModels = keys.map(TextAttributesKey::toModel)
        // Example: with keys [A, B], keyModel comes from B and properties are built from B.
        val keyModel = keysModels.last()
        val properties = BackendHighlighterRegistrationsHost.createDefaultProperties(keys.last())

        val info = HighlightInfo.fromRangeHighlighter(highlighter)
        // Highlighters without a HighlightInfo are treated as not coming from an injection.
        val isFromInjection = info?.isFromInjection ?: false

        // The exact-range flag is true only for EXACT_RANGE targets. The document version is cast
        // to AbstractDocumentVersion, so the contributor must supply that type.
        return SyntaxHighlighterModel(keysModels,
                                      isFromInjection,
                                      highlighter.layer,
                                      highlighter.targetArea == HighlighterTargetArea.EXACT_RANGE,
                                      contributor.documentVersion as AbstractDocumentVersion,
                                      highlighter.isGreedyToLeft,
                                      highlighter.isGreedyToRight,
                                      highlighter.isThinErrorStripeMark,
                                      null,
                                      keyModel = keyModel,
                                      id = highlighter.id,
                                      properties = properties,
                                      startOffset = highlighter.startOffset,
                                      endOffset = highlighter.endOffset)
    }
}

// Stand-in for the generated protocol models: editor tab colours and the syntax highlighting of editors a client shows.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties
import com.jetbrains.ide.model.highlighterRegistration.TextAttributesKeyModel
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdTextAttributes
import com.jetbrains.rd.ide.model.Solution

/** How the tabs of a document's editors are coloured: the file's scope, and the colour of its status. */
class TabsColorInfo(val scope: String?) : RdBindableBase() {
  val foregroundColor = bindableChild("foregroundColor", RdProperty<RdColor?>(null))
}

class EditorTabsModel : RdExtBase() {
  val activeTabsColorInfo = bindableChild("activeTabsColorInfo", RdMap<RdDocumentId, TabsColorInfo>())
}

fun Solution.getEditorTabsModel(): EditorTabsModel = getOrCreateExtension("editorTabsModel", EditorTabsModel::class) { EditorTabsModel() }

/** A highlighter of the lexer: its keys (the last is the main one) and the properties of that key. */
class SyntaxHighlighterModel(
  val keys: List<TextAttributesKeyModel>,
  val isFromInjection: Boolean,
  val layer: Int,
  val isExactRange: Boolean,
  val documentVersion: AbstractDocumentVersion,
  val isGreedyToLeft: Boolean,
  val isGreedyToRight: Boolean,
  val isThinErrorStripeMark: Boolean,
  val textAttributes: RdTextAttributes?,
  val keyModel: TextAttributesKeyModel,
  val id: Long,
  val properties: HighlighterProperties,
  val startOffset: Int,
  val endOffset: Int,
) : HighlighterModel()

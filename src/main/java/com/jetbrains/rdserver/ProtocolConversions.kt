/*
 * Converts IDE text, style, color, range and selection types into rd protocol models. Rich text is
 * assembled by richText, which runs a block on a fresh RichTextBuilder and returns its build
 * result, and completionItemText does the same with CompletionItemTextBuilder. Style bit sets
 * collapse to one effect style and one font style. Offsets are copied unchanged, and selection
 * positions get a virtual part of 0.
 */
package com.jetbrains.rdserver

import com.intellij.openapi.util.TextRange
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleColoredText
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ide.model.CompletionPresentationModel
import com.jetbrains.rd.ide.model.DocOffsetAndVirtualModel
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdTextRange
import com.jetbrains.rd.ide.model.RichAttributedStringModel
import com.jetbrains.rd.ide.model.RichAttributedTextModel
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ide.model.SelectionRange
import com.jetbrains.rd.ide.model.SelectionRangeWithVersion
import com.jetbrains.rd.ide.model.SelectionVersion
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.ui.icons.toModel

import java.awt.Color

import javax.swing.Icon

/**
 * Returns a new [RichStringModel] with text from [this] and colors and style from [attributes]
 */
fun String.toRichStringModel(attributes: SimpleTextAttributes): RichStringModel {
  // Each color is converted only when set, so missing colors stay null; the same style int feeds
  // both mappings, so underline or strikeout can appear as both an effect and a font style.
  return RichStringModel(this,
                         attributes.fgColor?.toModel(),
                         attributes.bgColor?.toModel(),
                         attributes.waveColor?.toModel(),
                         attributes.style.toEffectStyle(),
                         attributes.style.toFontStyle()
  )
}

/**
 * First matching bit wins, so only one effect survives: a style with both underline and waved bits
 * gives StraightUnderline, and a style with no effect bits gives None.
 */
fun Int.toEffectStyle(): EffectStyle {
  return when {
    this and SimpleTextAttributes.STYLE_UNDERLINE != 0 -> EffectStyle.StraightUnderline
    this and SimpleTextAttributes.STYLE_WAVED != 0 -> EffectStyle.WeavyUnderline
    this and SimpleTextAttributes.STYLE_STRIKEOUT != 0 -> EffectStyle.StrikeOut
    this and SimpleTextAttributes.STYLE_SEARCH_MATCH != 0 -> EffectStyle.SearchMatch_IDEA
    else -> EffectStyle.None
  }
}


/**
 * Also first match wins: bold plus italic gives Bold, so the italic bit is not carried over.
 */
fun Int.toFontStyle(): FontStyle {
  return when {
    this and SimpleTextAttributes.STYLE_BOLD != 0 -> FontStyle.Bold
    this and SimpleTextAttributes.STYLE_ITALIC != 0 -> FontStyle.Italic
    this and SimpleTextAttributes.STYLE_UNDERLINE != 0 -> FontStyle.Underline
    this and SimpleTextAttributes.STYLE_STRIKEOUT != 0 -> FontStyle.Strikeout
    else -> FontStyle.Regular
  }
}

/**
 * A new builder is made per call, so nothing built in one call leaks into another.
 */
fun richText(body: RichTextBuilder.() -> Unit): RichTextModel {
  val builder = RichTextBuilder()
  builder.body()

  return builder.build()
}

fun completionItemText(body: CompletionItemTextBuilder.() -> Unit) : CompletionPresentationModel {
  val builder = CompletionItemTextBuilder()
  builder.body()

  return builder.build()
}

/**
 * Returns a new [RichTextModel] with text from [this] and attributes from [attributes]
 */
fun String.toRichText(attributes: SimpleTextAttributes): RichTextModel = richText { append(this@toRichText, attributes) }

/**
 * Returns a new [RichTextModel] with text from [this] and the specified foreground color
 */
fun String.toRichText(fgColor: Color? = null): RichTextModel = richText { append(this@toRichText, fgColor) }

/**
 * Returns a new [RichAttributedTextModel] with text from [this] and no attributes
 */
fun String.toRichAttributedText(): RichAttributedTextModel = RichAttributedTextModel(listOf(RichAttributedStringModel(null, this)))

/**
 * Returns an [IconModel] for this icon, or null if it has none
 */
@Deprecated("Use toModel()", ReplaceWith("toModel()", "com.jetbrains.rd.ui.icons.toModel"))
fun Icon.toProtocolModel(): IconModel? = this.toModel()

/**
 * Returns a new [RichTextModel] with strings from [this] and the associated attributes copied over
 */
fun SimpleColoredComponent.toRichText(): RichTextModel = richText {
  // textAttributes is read right after each next() so every fragment is paired with its own
  // attributes.
  val iterator = this@toRichText.iterator()
  while (iterator.hasNext()) {
    val string = iterator.next()
    append(string, iterator.textAttributes)
  }
}

fun SimpleColoredText.toRichText(): RichTextModel = richText {
  // zip stops at the shorter list, so a fragment without a matching attributes entry, or the
  // reverse, is dropped.
  for ((string, attributes) in texts.zip(attributes)) {
    append(string, attributes)
  }
}

/**
 * first becomes the start and second the end, so (3, 7) gives a selection from offset 3 to offset
 * 7.
 */
fun Pair<Int, Int>.toSelectionRange(): SelectionRange = SelectionRange(
  DocOffsetAndVirtualModel(first, 0),
  DocOffsetAndVirtualModel(second, 0)
)

fun TextRange.toSelectionRange(): SelectionRange = SelectionRange(
  DocOffsetAndVirtualModel(startOffset, 0),
  DocOffsetAndVirtualModel(endOffset, 0)
)

fun SelectionRange.withVersion(version: SelectionVersion) = SelectionRangeWithVersion(this, version)

/**
 * Both directions copy start and end offsets as they are, so converting a range there and back
 * gives equal offsets.
 */
fun TextRange.toRdTextRange(): RdTextRange = RdTextRange(startOffset, endOffset)
fun RdTextRange.toTextRange(): TextRange = TextRange(startOffset, endOffset)

// Stand-in for the protocol library's UI integration: text with simple markup (<b>, <i>, <u>, <s>) in styled parts.
package com.jetbrains.rd.ui.util

import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichTextModel

/** Text in parts, each with its font style; a part both bold and italic is sent as bold. */
class RichText private constructor(private val parts: List<Pair<String, Set<Char>>>) {
  fun toRichTextModel(): RichTextModel = RichTextModel(parts.map { (text, styles) ->
    val fontStyle = when {
      'b' in styles -> FontStyle.Bold
      'i' in styles -> FontStyle.Italic
      'u' in styles -> FontStyle.Underline
      's' in styles -> FontStyle.Strikeout
      else -> FontStyle.Regular
    }
    val effect = when {
      'u' in styles -> EffectStyle.StraightUnderline
      's' in styles -> EffectStyle.StrikeOut
      else -> EffectStyle.None
    }
    RichStringModel(text, null, null, null, effect, fontStyle)
  })

  companion object {
    private val TAG = Regex("</?([bius])>", RegexOption.IGNORE_CASE)

    /** Splits [text] at its style tags; other text, unknown tags included, is kept as it is. */
    fun toRichText(text: String): RichText {
      val parts = ArrayList<Pair<String, Set<Char>>>()
      val open = LinkedHashSet<Char>()
      var from = 0
      for (match in TAG.findAll(text)) {
        if (match.range.first > from) parts += text.substring(from, match.range.first) to open.toSet()
        val style = match.groupValues[1].lowercase()[0]
        if (match.value[1] == '/') open -= style else open += style
        from = match.range.last + 1
      }
      if (from < text.length || parts.isEmpty()) parts += text.substring(from) to open.toSet()
      return RichText(parts)
    }
  }
}

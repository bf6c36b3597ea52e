// Stand-in for the protocol library's IDE integration: the extensions of markup models, and text annotated with the tags of its highlighters.
package com.jetbrains.rd.ide.editor.markup

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Segment
import com.jetbrains.rd.ide.model.GutterMarkDnDModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.RdMarkupModel
import com.jetbrains.rd.ide.model.TooltipProviderModel

/** The extension the model was made with under the key's name. */
@Suppress("UNCHECKED_CAST")
fun <T : MarkupModelExtension> RdMarkupModel.getExtension(key: Key<T>): T = extensions.first { it.key == key.toString() } as T

private const val GUTTER_MARK_TOOLTIPS = "GUTTER_MARK_TOOLTIPS"
private const val GUTTER_MARK_DND = "GUTTER_MARK_DND"

/** The model's extension named [key] of type [T]: the one it was made with, else one made on first request. */
private inline fun <reified T : MarkupModelExtension> RdMarkupModel.extension(key: String, crossinline create: (String) -> T): T =
  extensions.firstOrNull { it.key == key } as? T ?: getOrCreateExtension(key, T::class) { create(key) }

/** Answers the tooltips of gutter marks. */
fun getGutterMarkTooltipProviderModel(model: RdMarkupModel): TooltipProviderModel = model.extension(GUTTER_MARK_TOOLTIPS, ::TooltipProviderModel)

/** Brings the drags of gutter marks. */
fun getGutterMarkDnDModel(model: RdMarkupModel): GutterMarkDnDModel = model.extension(GUTTER_MARK_DND, ::GutterMarkDnDModel)

object HighlighterTextAnnotator {
  /**
   * The text with each segment of [data] wrapped in `<tag attributes>`...`</tag>`, the tag named by [tagName]; segments
   * in the order of [order], those that start together nested by length, a segment that outlasts the one it is in closed
   * and reopened around its end.
   */
  fun <T : Segment> annotateWithTags(text: String, data: List<T>, order: Comparator<T>, tagName: (T) -> String, attributes: (T) -> String?): String {
    val result = StringBuilder()
    val open = ArrayList<T>()
    var cursor = 0
    fun copyTo(offset: Int) {
      val to = offset.coerceIn(cursor, text.length)
      result.append(text, cursor, to)
      cursor = to
    }
    fun openTag(segment: T) {
      result.append('<').append(tagName(segment)).append(attributes(segment)?.let { " $it" } ?: "").append('>')
      open += segment
    }
    fun closeUpTo(offset: Int) {
      while (true) {
        val ending = open.filter { it.endOffset <= offset }.minByOrNull { it.endOffset } ?: return
        copyTo(ending.endOffset)
        val reopen = ArrayList<T>()
        while (true) {
          val last = open.removeAt(open.size - 1)
          result.append("</").append(tagName(last)).append('>')
          if (last === ending) break
          reopen += last
        }
        reopen.asReversed().forEach(::openTag)
      }
    }
    for (segment in data.sortedWith(order.thenByDescending { it.endOffset })) {
      closeUpTo(segment.startOffset)
      copyTo(segment.startOffset)
      openTag(segment)
    }
    closeUpTo(Int.MAX_VALUE)
    copyTo(text.length)
    return result.toString()
  }
}

/*
 * Mirrors the range highlighters of one editor's markup model into another's. Construction first
 * subscribes for changes, scoped to a disposable nested in the lifetime, and then copies each
 * highlighter overlapping the whole document. The map links each source highlighter to its copy,
 * so a removal disposes exactly that copy.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

@Suppress("UnstableApiUsage")
internal class EditorMarkupSynchronizer(from: EditorEx, val to: EditorEx, lifetime: Lifetime) :
  MarkupModelListener {
  private val map = ConcurrentHashMap<RangeHighlighterEx, RangeHighlighterEx>()

  init {
    from.markupModel.addMarkupModelListener(lifetime.createNestedDisposable(), this)

    from.markupModel.processRangeHighlightersOverlappingWith(0, from.document.textLength) {
      copy(it)
      true
    }
  }

  override fun afterAdded(highlighter: RangeHighlighterEx) {
    copy(highlighter)
  }

  override fun afterRemoved(highlighter: RangeHighlighterEx) {
    map.remove(highlighter)?.dispose()
  }

  override fun attributesChanged(
    highlighter: RangeHighlighterEx,
    renderersChanged: Boolean,
    fontStyleChanged: Boolean,
    foregroundColorChanged: Boolean
  ) {
    // An attribute change is handled by dropping the old copy and making a fresh one, so no
    // per-flag update logic is needed.
    afterRemoved(highlighter)
    afterAdded(highlighter)
  }

  private fun copy(highlighter: RangeHighlighterEx) {
    // A source highlighter that is no longer valid gets no copy and no map entry.
    if (!highlighter.isValid) return

    val copy: RangeHighlighterEx = to.markupModel.addRangeHighlighter(
      highlighter.getTextAttributesKey(),
      highlighter.getStartOffset(),
      highlighter.getEndOffset(),
      highlighter.getLayer(),
      highlighter.getTargetArea()
    ) as RangeHighlighterEx
    // The constructor arguments carry key, range, layer and area, and copyFrom then takes further
    // state from the source. Hyperlink info has to be registered again on the target editor's own
    // hyperlink support.
    copy.copyFrom(highlighter)
    EditorHyperlinkSupport.getHyperlinkInfo(highlighter)?.let {
      EditorHyperlinkSupport.get(to).createHyperlink(copy, it)
    }

    map[highlighter] = copy
  }
}

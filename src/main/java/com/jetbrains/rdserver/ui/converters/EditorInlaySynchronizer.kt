package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Mirrors the inlays of one editor into another, with the same renderers at the same offsets, and
 * keeps them in step until the lifetime ends.
 */
internal class EditorInlaySynchronizer(from: EditorEx, private val to: EditorEx, lifetime: Lifetime) : InlayModel.Listener {
  /**
   * Maps each source inlay to its copy; an inlay that was not copied has no entry.
   */
  private val map = HashMap<Inlay<*>, Inlay<*>>()

  init {
    // The listener goes in before the existing inlays are copied, as for folding and markup.
    from.inlayModel.addListener(this, lifetime.createNestedDisposable())
    // The range runs from 0 to the document length, so every existing inlay of each placement is
    // copied.
    val length = from.document.textLength
    with(from.inlayModel) {
      (getInlineElementsInRange(0, length) + getBlockElementsInRange(0, length) + getAfterLineEndElementsInRange(0, length)).forEach(::copy)
    }
  }

  override fun onAdded(inlay: Inlay<*>) = copy(inlay)

  override fun onUpdated(inlay: Inlay<*>) {
    // An update becomes a removal plus a new copy, so the copy takes the new offset, properties
    // and renderer state.
    onRemoved(inlay)
    onAdded(inlay)
  }

  override fun onRemoved(inlay: Inlay<*>) {
    // An inlay that was never copied finds nothing here to dispose.
    map.remove(inlay)?.let { Disposer.dispose(it) }
  }

  private fun copy(inlay: Inlay<*>) {
    // Only inlays drawn by a renderer can be placed in the copy.
    if (!inlay.isValid) return
    val renderer = inlay.renderer as? EditorCustomElementRenderer ?: return
    val model = to.inlayModel
    map[inlay] = when (inlay.placement) {
      Inlay.Placement.INLINE -> model.addInlineElement(inlay.offset, inlay.isRelatedToPrecedingText, renderer)
      Inlay.Placement.ABOVE_LINE, Inlay.Placement.BELOW_LINE -> model.addBlockElement(inlay.offset, inlay.properties, renderer)
      Inlay.Placement.AFTER_LINE_END -> model.addAfterLineEndElement(inlay.offset, inlay.properties, renderer)
    }
  }
}

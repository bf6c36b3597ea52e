package com.jetbrains.rdserver

import com.jetbrains.rd.ide.model.CompletionPresentationModel
import com.jetbrains.rd.ide.model.CompletionPresentationPart

/**
 * Collects the parts of a completion item's text into a [CompletionPresentationModel], in order.
 */
class CompletionItemTextBuilder {
  private val parts = ArrayList<CompletionPresentationPart>()

  fun append(part: CompletionPresentationPart) {
    parts.add(part)
  }

  /**
   * toList() copies the parts, so appending after build does not change a model already built.
   */
  fun build(): CompletionPresentationModel = CompletionPresentationModel(parts.toList())
}

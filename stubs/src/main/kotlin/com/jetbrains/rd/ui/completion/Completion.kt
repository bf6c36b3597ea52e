// Stand-in for the protocol library's UI integration: completion items that came from the protocol as lookup elements, and their arranger.
package com.jetbrains.rd.ui.completion

import com.intellij.codeInsight.lookup.LookupArranger
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.jetbrains.rd.ide.model.CompletionItem

/** A lookup element of the completion item [completionItem]. */
open class RdLookupItemBase(val completionItem: CompletionItem) : LookupElement() {
  override fun getLookupString(): String = completionItem.text

  override fun renderElement(presentation: LookupElementPresentation) {
    presentation.itemText = completionItem.text
    presentation.typeText = completionItem.typeText
  }

  override fun isWorthShowingInAutoPopup(): Boolean = completionItem.isWorthShowingInAutoPopup
}

/** Takes the items as they come, in the order (and with the selection) the other side gave them. */
class SelectionAwareDummyArranger : LookupArranger()

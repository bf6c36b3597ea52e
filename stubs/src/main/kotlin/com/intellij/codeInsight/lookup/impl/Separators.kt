// Stand-in for the IDE platform: separator lines between groups of completion items.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.lookup.LookupElement

/** A line between groups of items; it inserts nothing. */
class SeparatorLookupElement(val title: String) : LookupElement() {
  override fun getLookupString(): String = ""
}

fun isSeparator(item: LookupElement): Boolean = item is SeparatorLookupElement

/*
 * Decides whether a new list of declarative inlay data differs from the old one in a way the
 * frontend must receive. Lists are compared pair by pair at equal indices. Each pair is compared
 * by tooltip, hint format, disabled flag and presentation tree. The tree check uses
 * TinyTree.isSameAs with a tag comparer that groups tags 6 to 9 together and a payload comparer
 * that ignores the contents of InlayActionData.
 */
@file:JvmName("BackendDeclarativeInlayUtilKt")

package com.jetbrains.rdserver.daemon.inlays

import com.intellij.codeInsight.hints.declarative.InlayActionData
import com.intellij.codeInsight.hints.declarative.impl.ActionWithContent
import com.intellij.codeInsight.hints.declarative.impl.InlayData
import com.intellij.codeInsight.hints.declarative.impl.util.TinyTree

internal fun needsFrontendUpdate(
  old: List<InlayData>,
  new: List<InlayData>,
) : Boolean {
  // A size change always needs an update, and two empty lists never do.
  if (old.size != new.size) return true
  for (i in old.indices) {
    val oldInlay = old[i]
    val newInlay = new[i]
    if (needsFrontendUpdate(oldInlay, newInlay)) {
      return true
    }
  }
  return false
}

private fun needsFrontendUpdate(old: InlayData, new: InlayData): Boolean {
  return old.tooltip != new.tooltip ||
         needsFrontendUpdate(old.tree, new.tree) ||
         old.hintFormat != new.hintFormat ||
         old.disabled != new.disabled
}

private fun needsFrontendUpdate(old: TinyTree<Any>, new: TinyTree<Any>): Boolean {
  // The result is negated because isSameAs answers whether the trees match, while this function
  // answers whether they differ.
  return !old.isSameAs(new, ::sameTagByte) { o, n ->
    when (o) {
      is String -> o == n
      is ActionWithContent -> n is ActionWithContent && o.content == n.content
      is InlayActionData -> n is InlayActionData
      null -> n == null
      // any other payload is always treated as changed
      else -> false
    }
  }
}

private fun isCollapseStateInlayTag(tag: Byte): Boolean {
  return tag in 6..9
}

// collapse-state tags are interchangeable with each other
private fun sameTagByte(a: Byte, b: Byte): Boolean {
  return if (isCollapseStateInlayTag(a)) isCollapseStateInlayTag(b) else a == b
}

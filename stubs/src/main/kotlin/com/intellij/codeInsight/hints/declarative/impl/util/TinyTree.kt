// Stand-in for the IDE platform: a small tree of tagged nodes with payloads, stored in arrays.
package com.intellij.codeInsight.hints.declarative.impl.util

/** Node 0 is the root; every other node names its parent, which comes before it. */
class TinyTree<T>(rootTag: Byte, rootPayload: T) {
  private val tags = ArrayList<Byte>()
  private val payloads = ArrayList<T>()
  private val parents = ArrayList<Int>()

  init { add(-1, rootTag, rootPayload) }

  val size: Int get() = tags.size

  /** Adds a child of [parent] and returns its index. */
  fun add(parent: Int, tag: Byte, payload: T): Int {
    tags.add(tag)
    payloads.add(payload)
    parents.add(parent)
    return tags.size - 1
  }

  fun getDataPayload(index: Int): T = payloads[index]

  /** Same shape, with tags and payloads matched node by node by the given comparisons. */
  fun isSameAs(other: TinyTree<T>, sameTag: (Byte, Byte) -> Boolean, sameData: (T, T) -> Boolean): Boolean {
    if (size != other.size) return false
    for (i in 0 until size) {
      if (parents[i] != other.parents[i] || !sameTag(tags[i], other.tags[i]) || !sameData(payloads[i], other.payloads[i])) return false
    }
    return true
  }
}

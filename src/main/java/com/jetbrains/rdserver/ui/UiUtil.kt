package com.jetbrains.rdserver.ui

import com.intellij.openapi.diagnostic.Logger

internal val LOG = Logger.getInstance("#com.jetbrains.rdserver.ui")

/** A node of a tree: its value and its children. */
internal class Tree<T>(val head: T) {
  // Children keep the order they were added in; an empty list marks a leaf.
  val leafs: MutableList<Tree<T>> = mutableListOf()
}

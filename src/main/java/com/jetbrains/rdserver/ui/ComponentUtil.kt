package com.jetbrains.rdserver.ui

import java.awt.Component
import java.util.ArrayDeque
import javax.swing.JComponent

/**
 * Builds a tree of the components nested in [component], descending only into [JComponent]s, using depth-first traversal
 */
internal fun explore(component: Component): Tree<Component> {
  val explorationStack = ArrayDeque<Tree<Component>>()
  val root = Tree<Component>(component)

  explorationStack.add(root)

  while (explorationStack.isNotEmpty()) {
    // removeLast makes the deque a stack, which gives the depth-first order; children are visited
    // in reverse.
    val element = explorationStack.removeLast()

    // Plain AWT components stay leaves: their children are not explored.
    val jComponent = (element.head as? JComponent) ?: continue

    jComponent.components.forEach {
      val node = Tree<Component>(it)
      element.leafs.add(node)
      explorationStack.add(node)
    }
  }

  return root
}

// Stand-in for the IDE platform: a node of a simple tree (settings tree, ...): a name and its children.
package com.intellij.ui.treeStructure;

public abstract class SimpleNode {
  private final SimpleNode parent;

  protected SimpleNode(SimpleNode parent) { this.parent = parent; }

  public SimpleNode getParent() { return parent; }

  public abstract SimpleNode[] getChildren();

  public abstract String getName();

  @Override
  public String toString() { return getName(); }
}

// Stand-in for the IDE platform: the type of a token or of a node of a syntax tree.
package com.intellij.psi.tree;

public class IElementType {
  private final String debugName;

  public IElementType(String debugName) { this.debugName = debugName; }

  @Override
  public String toString() { return debugName; }
}

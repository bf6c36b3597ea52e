// Stand-in for the IDE platform: a node of a file's structure tree, standing for a value (usually an element of the file).
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.pom.Navigatable;

public interface StructureViewTreeElement extends TreeElement, Navigatable {
  Object getValue();
}

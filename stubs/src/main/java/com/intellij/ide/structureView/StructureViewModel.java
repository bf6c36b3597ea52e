// Stand-in for the IDE platform: the structure tree of a file.
package com.intellij.ide.structureView;

public interface StructureViewModel {
  StructureViewTreeElement getRoot();
}

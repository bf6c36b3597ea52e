// Stand-in for the IDE platform: a structure view built for a file.
package com.intellij.ide.structureView;

import com.intellij.openapi.Disposable;

public interface StructureView extends Disposable {
  StructureViewModel getTreeModel();
}

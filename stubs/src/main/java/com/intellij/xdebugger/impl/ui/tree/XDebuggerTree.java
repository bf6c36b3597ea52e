// Stand-in for the IDE platform: the tree of variables and watches of a debug session; it provides itself as data.
package com.intellij.xdebugger.impl.ui.tree;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.UiDataProvider;
import javax.swing.JTree;

public class XDebuggerTree extends JTree implements UiDataProvider {
  public static final DataKey<XDebuggerTree> XDEBUGGER_TREE_KEY = DataKey.create("xdebugger.tree");

  @Override
  public void uiDataSnapshot(DataSink sink) { sink.set(XDEBUGGER_TREE_KEY, this); }
}

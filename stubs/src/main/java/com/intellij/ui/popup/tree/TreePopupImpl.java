// Stand-in for the IDE platform: a popup showing a tree step (the step gives no structure here, so the tree holds the parent value only).
package com.intellij.ui.popup.tree;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.TreePopup;
import com.intellij.openapi.ui.popup.TreePopupStep;
import com.intellij.ui.popup.WizardPopup;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class TreePopupImpl extends WizardPopup implements TreePopup {
  private final Object myParentValue;

  public TreePopupImpl(Project project, WizardPopup parent, TreePopupStep<?> step, Object parentValue) {
    super(project, parent, step);
    myParentValue = parentValue;
    ((JTree)getContent()).setModel(new JTree(new DefaultMutableTreeNode(parentValue)).getModel());
  }

  public Object getParentValue() { return myParentValue; }

  @Override
  protected JComponent createContent() { return new JTree(new DefaultMutableTreeNode()); }
}

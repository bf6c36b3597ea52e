// Stand-in for the IDE platform: a dialog for choosing some of a class's members.
package com.intellij.ide.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBList;
import java.util.List;
import javax.swing.JComponent;

public class MemberChooser<T> extends DialogWrapper {
  private final JBList<T> list;

  public MemberChooser(T[] elements, Project project) {
    super(project, true);
    list = new JBList<>(new com.intellij.ui.CollectionListModel<>(List.of(elements)));
    init();
  }

  @Override
  protected JComponent createCenterPanel() { return list; }
}

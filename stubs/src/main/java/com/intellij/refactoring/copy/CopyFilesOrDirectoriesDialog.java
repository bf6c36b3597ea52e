// Stand-in for the IDE platform: the Copy dialog for files, asking for the new name (one file), the target directory and whether to open the copy.
package com.intellij.refactoring.copy;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CopyFilesOrDirectoriesDialog extends DialogWrapper {
  private final Project project;
  private final PsiDirectory defaultTarget;
  private final JTextField newNameField = new JTextField();
  private final JTextField targetField = new JTextField();
  private final JCheckBox openInEditor = new JCheckBox("Open copy in editor", true);
  private final boolean single;

  public CopyFilesOrDirectoriesDialog(PsiElement[] elements, PsiDirectory defaultTarget, Project project, boolean doClone) {
    super(project, true);
    this.project = project;
    this.defaultTarget = defaultTarget;
    single = elements.length == 1;
    if (single && elements[0] instanceof PsiFileSystemItem item) newNameField.setText(item.getName());
    if (defaultTarget != null) targetField.setText(defaultTarget.getVirtualFile().getPath());
    setTitle(doClone ? "Clone" : "Copy");
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    if (single) {
      panel.add(new JLabel("New name:"));
      panel.add(newNameField);
    }
    panel.add(new JLabel("To directory:"));
    panel.add(targetField);
    panel.add(openInEditor);
    return panel;
  }

  /** The name typed for the copy; only asked when one file is copied. */
  public String getNewName() { return single ? newNameField.getText().trim() : null; }

  /** The directory typed, if it exists; else the one given. */
  public PsiDirectory getTargetDirectory() {
    VirtualFile dir = LocalFileSystem.getInstance().findFileByPath(targetField.getText().trim());
    PsiDirectory typed = dir == null || !dir.isDirectory() ? null : PsiManager.getInstance(project).findDirectory(dir);
    // A typed path that does not exist, or an empty field, falls back to the given directory; the
    // platform's dialog creates the typed directory instead.
    return typed != null ? typed : defaultTarget;
  }

  public boolean isOpenInEditor() { return openInEditor.isSelected(); }
}

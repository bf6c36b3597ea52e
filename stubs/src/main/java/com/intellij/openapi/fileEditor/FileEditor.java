// Stand-in for the IDE platform: an editor of a file inside an editor tab (text, image, ...).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.JComponent;

public interface FileEditor extends UserDataHolder, Disposable {
  JComponent getComponent();

  JComponent getPreferredFocusedComponent();

  String getName();

  VirtualFile getFile();

  boolean isValid();

  default void selectNotify() { }

  default void deselectNotify() { }
}

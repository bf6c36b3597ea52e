// Stand-in for the IDE platform: navigates to a line and column of a file, e.g. from a build message.
package com.intellij.build;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import java.nio.file.Path;

public class FileNavigatable implements Navigatable {
  private final Project project;
  private final Path file;
  private final int line;
  private final int column;

  public FileNavigatable(Project project, Path file, int line, int column) {
    this.project = project;
    this.file = file;
    this.line = line;
    this.column = column;
  }

  /** Null when the file does not exist. */
  public OpenFileDescriptor getFileDescriptor() {
    VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByNioFile(file);
    return virtualFile == null ? null : new OpenFileDescriptor(project, virtualFile, line, column);
  }

  @Override
  public void navigate(boolean requestFocus) {
    OpenFileDescriptor descriptor = getFileDescriptor();
    if (descriptor != null) descriptor.navigate(requestFocus);
  }

  @Override
  public boolean canNavigate() { return getFileDescriptor() != null; }
}

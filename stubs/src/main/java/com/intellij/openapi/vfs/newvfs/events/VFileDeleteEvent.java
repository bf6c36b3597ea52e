// Stand-in for the IDE platform: a file that was deleted.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

public class VFileDeleteEvent extends VFileEvent {
  private final VirtualFile file;

  public VFileDeleteEvent(Object requestor, VirtualFile file) {
    super(requestor);
    this.file = file;
  }

  @Override
  public VirtualFile getFile() { return file; }
}

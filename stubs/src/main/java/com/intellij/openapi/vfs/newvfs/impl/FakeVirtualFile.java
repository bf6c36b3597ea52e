// Stand-in for the IDE platform: a file that does not exist yet, named by its parent and name.
package com.intellij.openapi.vfs.newvfs.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import java.io.IOException;

public class FakeVirtualFile extends VirtualFile {
  private final VirtualFile parent;
  private final String name;

  public FakeVirtualFile(VirtualFile parent, String name) {
    this.parent = parent;
    this.name = name;
  }

  @Override
  public String getName() { return name; }

  @Override
  public VirtualFileSystem getFileSystem() { return parent.getFileSystem(); }

  @Override
  public String getPath() { return parent.getPath() + "/" + name; }

  @Override
  public boolean isWritable() { return parent.isWritable(); }

  @Override
  public boolean isDirectory() { return false; }

  @Override
  public boolean isValid() { return false; }

  @Override
  public VirtualFile getParent() { return parent; }

  @Override
  public VirtualFile[] getChildren() { return null; }

  @Override
  public byte[] contentsToByteArray() throws IOException { throw new IOException("The file does not exist: " + getPath()); }

  @Override
  public void setBinaryContent(byte[] content) throws IOException { throw new IOException("The file does not exist: " + getPath()); }

  @Override
  public long getTimeStamp() { return 0; }

  @Override
  public long getLength() { return 0; }

  @Override
  public long getModificationStamp() { return 0; }
}

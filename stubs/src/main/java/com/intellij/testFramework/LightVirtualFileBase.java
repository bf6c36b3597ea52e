// Stand-in for the IDE platform: a file that lives in memory only.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public abstract class LightVirtualFileBase extends VirtualFile {
  private final String name;
  private final long timeStamp = System.currentTimeMillis();
  protected long modificationStamp;

  protected LightVirtualFileBase(String name) { this.name = name; }

  @Override
  public String getName() { return name; }

  @Override
  public VirtualFileSystem getFileSystem() { return LightVirtualFile.FILE_SYSTEM; }

  @Override
  public String getPath() { return "/" + name; }

  @Override
  public boolean isWritable() { return true; }

  @Override
  public boolean isDirectory() { return false; }

  /**
   * Always true: the platform's light file can be marked invalid, this one cannot.
   */
  @Override
  public boolean isValid() { return true; }

  @Override
  public VirtualFile getParent() { return null; }

  @Override
  public VirtualFile[] getChildren() { return null; }

  @Override
  public long getTimeStamp() { return timeStamp; }

  @Override
  public long getModificationStamp() { return modificationStamp; }
}

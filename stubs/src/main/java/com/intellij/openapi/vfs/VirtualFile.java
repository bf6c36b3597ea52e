// Stand-in for the IDE platform: a file or directory of a virtual file system.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.UserDataHolderBase;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public abstract class VirtualFile extends UserDataHolderBase {
  public static final String PROP_NAME = "name";
  public static final String PROP_WRITABLE = "writable";

  public abstract String getName();

  public abstract VirtualFileSystem getFileSystem();

  public abstract String getPath();

  public abstract boolean isWritable();

  public abstract boolean isDirectory();

  public abstract boolean isValid();

  public abstract VirtualFile getParent();

  public abstract VirtualFile[] getChildren();

  public abstract byte[] contentsToByteArray() throws IOException;

  /** Replaces the whole content; the file's modification stamp moves on. */
  public abstract void setBinaryContent(byte[] content) throws IOException;

  /** Makes the file read-only or writable; only local files have a status to change here, others keep theirs. */
  public void setWritable(boolean writable) throws IOException { }

  public abstract long getTimeStamp();

  public abstract long getLength();

  public abstract long getModificationStamp();

  public String getUrl() { return getFileSystem().getProtocol() + "://" + getPath(); }

  public String getPresentableUrl() { return getPath(); }

  public String getCanonicalPath() { return getPath(); }

  public Path toNioPath() { return Path.of(getPath()); }

  public String getExtension() {
    int dot = getName().lastIndexOf('.');
    return dot < 0 ? null : getName().substring(dot + 1);
  }

  public FileType getFileType() { return FileTypeManager.getInstance().getFileTypeByFileName(getName()); }

  /**
   * Always UTF-8 here; the platform gives the file's detected or configured charset.
   */
  public Charset getCharset() { return StandardCharsets.UTF_8; }

  public VirtualFile findChild(String name) {
    VirtualFile[] children = getChildren();
    if (children == null) return null;
    for (VirtualFile child : children) if (child.getName().equals(name)) return child;
    return null;
  }

  /** Creates an empty file of this name in this directory. */
  public VirtualFile createChildData(Object requestor, String name) throws IOException { return getFileSystem().createChildFile(requestor, this, name); }

  /** Moves this file or directory into [newParent]. */
  public void move(Object requestor, VirtualFile newParent) throws IOException { getFileSystem().moveFile(requestor, this, newParent); }

  /** Deletes this file or directory. */
  public void delete(Object requestor) throws IOException { getFileSystem().deleteFile(requestor, this); }

  /** Copies this file or directory into [newParent] under [copyName]; the copy. */
  public VirtualFile copy(Object requestor, VirtualFile newParent, String copyName) throws IOException {
    return getFileSystem().copyFile(requestor, this, newParent, copyName);
  }

  public boolean isInLocalFileSystem() { return getFileSystem() instanceof LocalFileSystem; }

  @Override
  public String toString() { return "VirtualFile: " + getPresentableUrl(); }
}

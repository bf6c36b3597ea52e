// Stand-in for the IDE platform: an in-memory file with text content.
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public class LightVirtualFile extends LightVirtualFileBase {
  /** In-memory files cannot be found by path: each is known only to whoever holds it. */
  public static final VirtualFileSystem FILE_SYSTEM = new VirtualFileSystem() {
    @Override
    public String getProtocol() { return "mock"; }

    @Override
    public VirtualFile findFileByPath(String path) { return null; }
  };

  private byte[] content = new byte[0];

  public LightVirtualFile(String name) { super(name); }

  @Override
  public byte[] contentsToByteArray() { return content.clone(); }

  @Override
  public void setBinaryContent(byte[] content) {
    this.content = content.clone();
    modificationStamp++;
  }

  @Override
  public long getLength() { return content.length; }
}

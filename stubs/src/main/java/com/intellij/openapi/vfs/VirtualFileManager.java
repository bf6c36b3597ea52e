// Stand-in for the IDE platform: finds virtual files by URL, path or id across the file systems.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.messages.Topic;
import java.nio.file.Path;

/**
 * Only the local and light-file protocols resolve here; any other, such as jar, gives null, where
 * the IDE resolves every registered file system.
 */
public final class VirtualFileManager {
  public static final Topic<BulkFileListener> VFS_CHANGES = new Topic<>("NewVirtualFileSystem changes", BulkFileListener.class);
  private static final VirtualFileManager instance = new VirtualFileManager();

  private VirtualFileManager() { }

  public static VirtualFileManager getInstance() { return instance; }

  public VirtualFileSystem getFileSystem(String protocol) {
    if (LocalFileSystem.PROTOCOL.equals(protocol)) return LocalFileSystem.getInstance();
    if (LightVirtualFile.FILE_SYSTEM.getProtocol().equals(protocol)) return LightVirtualFile.FILE_SYSTEM;
    return null;
  }

  public VirtualFile findFileByUrl(String url) {
    int separator = url.indexOf("://");
    if (separator < 0) return null;
    VirtualFileSystem fileSystem = getFileSystem(url.substring(0, separator));
    return fileSystem == null ? null : fileSystem.findFileByPath(url.substring(separator + 3));
  }

  public VirtualFile findFileByNioPath(Path path) { return LocalFileSystem.getInstance().findFileByNioFile(path); }

  public VirtualFile findFileById(int id) { return ManagingFS.getInstance().findFileById(id); }
}

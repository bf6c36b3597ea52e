// Stand-in for the IDE platform: the virtual files of the real file system, one instance per path, refreshed on request.
package com.intellij.openapi.vfs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.openapi.vfs.newvfs.NewVirtualFile;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class LocalFileSystem extends VirtualFileSystem {
  public static final String PROTOCOL = "file";
  private static final LocalFileSystem instance = new LocalFileSystem();
  private final Map<Path, LocalFile> files = new ConcurrentHashMap<>();
  private final List<LocalFileOperationsHandler> handlers = new java.util.concurrent.CopyOnWriteArrayList<>();

  private LocalFileSystem() { }

  public static LocalFileSystem getInstance() { return instance; }

  @Override
  public String getProtocol() { return PROTOCOL; }

  @Override
  public VirtualFile findFileByPath(String path) { return findFileByNioFile(Path.of(path)); }

  public VirtualFile findFileByIoFile(File file) { return findFileByNioFile(file.toPath()); }

  public VirtualFile findFileByNioFile(Path path) {
    Path normalized = path.toAbsolutePath().normalize();
    if (!Files.exists(normalized)) return null;
    LocalFile file = files.computeIfAbsent(normalized, LocalFile::new);
    return file.isValid() ? file : files.compute(normalized, (p, old) -> new LocalFile(p));
  }

  /** The handler may take over or refuse the operations on local files, before the file system does them. */
  public void registerAuxiliaryFileOperationsHandler(LocalFileOperationsHandler handler) { handlers.add(handler); }

  public void unregisterAuxiliaryFileOperationsHandler(LocalFileOperationsHandler handler) { handlers.remove(handler); }

  @Override
  public VirtualFile createChildFile(Object requestor, VirtualFile dir, String name) throws IOException {
    for (LocalFileOperationsHandler handler : handlers) {
      if (handler.createFile(dir, name)) return dir.findChild(name);
    }
    return findFileByNioFile(Files.createFile(dir.toNioPath().resolve(name)));
  }

  @Override
  public void moveFile(Object requestor, VirtualFile file, VirtualFile newParent) throws IOException {
    for (LocalFileOperationsHandler handler : handlers) {
      if (handler.move(file, newParent)) return;
    }
    Files.move(file.toNioPath(), newParent.toNioPath().resolve(file.getName()));
    // The file system hears that the file is gone from its old place
    refreshFiles(List.of(file), true);
  }

  @Override
  public VirtualFile copyFile(Object requestor, VirtualFile file, VirtualFile newParent, String copyName) throws IOException {
    for (LocalFileOperationsHandler handler : handlers) {
      if (handler.copyFile(file, newParent, copyName)) return newParent.findChild(copyName);
    }
    Path copy = newParent.toNioPath().resolve(copyName);
    copyTree(file.toNioPath(), copy);
    return findFileByNioFile(copy);
  }

  @Override
  public void deleteFile(Object requestor, VirtualFile file) throws IOException {
    for (LocalFileOperationsHandler handler : handlers) {
      if (handler.delete(file)) return;
    }
    try (Stream<Path> paths = Files.walk(file.toNioPath())) {
      for (Path path : (Iterable<Path>)paths.sorted(Comparator.reverseOrder())::iterator) Files.delete(path);
    }
    // The file system hears that the file is gone
    refreshFiles(List.of(file), true);
  }

  private static void copyTree(Path source, Path destination) throws IOException {
    if (!Files.isDirectory(source)) {
      Files.copy(source, destination);
      return;
    }
    Files.createDirectory(destination);
    try (Stream<Path> children = Files.list(source)) {
      for (Path child : (Iterable<Path>)children::iterator) copyTree(child, destination.resolve(child.getFileName().toString()));
    }
  }

  /** Reads the files' state from disk again and publishes what changed; recursive refreshes look at the known files below too. */
  public void refreshFiles(Iterable<? extends VirtualFile> roots, boolean recursive) {
    List<VFileEvent> events = new ArrayList<>();
    for (VirtualFile root : roots) {
      if (!(root instanceof LocalFile local)) continue;
      List<LocalFile> toCheck = new ArrayList<>();
      toCheck.add(local);
      if (recursive) {
        for (LocalFile f : files.values()) if (f != local && f.path.startsWith(local.path)) toCheck.add(f);
      }
      for (LocalFile f : toCheck) f.refresh(events);
    }
    if (events.isEmpty()) return;
    var publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES);
    publisher.before(events);
    for (VFileEvent e : events) if (e instanceof VFileDeleteEvent) files.remove(((LocalFile)e.getFile()).path, e.getFile());
    publisher.after(events);
  }

  private final class LocalFile extends NewVirtualFile {
    private final Path path;
    private final int id;
    private volatile boolean valid = true;
    private volatile boolean writable;
    private volatile long modificationStamp;

    LocalFile(Path path) {
      this.path = path;
      this.writable = Files.isWritable(path);
      this.id = ManagingFS.getInstance().register(this);
    }

    void refresh(List<VFileEvent> events) {
      if (!valid) return;
      if (!Files.exists(path)) {
        events.add(new VFileDeleteEvent(this, this));
        valid = false;
        return;
      }
      boolean nowWritable = Files.isWritable(path);
      if (nowWritable != writable) {
        events.add(new VFilePropertyChangeEvent(this, this, PROP_WRITABLE, writable, nowWritable));
        writable = nowWritable;
        modificationStamp++;
      }
    }

    @Override
    public int getId() { return id; }

    @Override
    public String getName() { return path.getFileName() == null ? path.toString() : path.getFileName().toString(); }

    @Override
    public VirtualFileSystem getFileSystem() { return LocalFileSystem.this; }

    @Override
    public String getPath() { return path.toString().replace(File.separatorChar, '/'); }

    @Override
    public Path toNioPath() { return path; }

    @Override
    public boolean isWritable() { return writable; }

    @Override
    public boolean isDirectory() { return Files.isDirectory(path); }

    @Override
    public boolean isValid() { return valid; }

    @Override
    public VirtualFile getParent() { return path.getParent() == null ? null : findFileByNioFile(path.getParent()); }

    @Override
    public VirtualFile[] getChildren() {
      if (!isDirectory()) return null;
      try (Stream<Path> list = Files.list(path)) {
        return list.map(LocalFileSystem.this::findFileByNioFile).filter(f -> f != null).toArray(VirtualFile[]::new);
      }
      catch (IOException e) {
        return new VirtualFile[0];
      }
    }

    @Override
    public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(path); }

    @Override
    public void setBinaryContent(byte[] content) throws IOException {
      Files.write(path, content);
      modificationStamp++;
    }

    /** Changes the file's write permission on disk, and publishes the change. */
    @Override
    public void setWritable(boolean value) throws IOException {
      if (!path.toFile().setWritable(value)) throw new IOException("Cannot change the write permission of " + path);
      if (value == writable) return;
      List<VFileEvent> events = List.of(new VFilePropertyChangeEvent(this, this, PROP_WRITABLE, writable, value));
      var publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES);
      publisher.before(events);
      writable = value;
      modificationStamp++;
      publisher.after(events);
    }

    @Override
    public long getTimeStamp() {
      try {
        return Files.getLastModifiedTime(path).toMillis();
      }
      catch (IOException e) {
        return 0;
      }
    }

    @Override
    public long getLength() {
      try {
        return Files.size(path);
      }
      catch (IOException e) {
        return 0;
      }
    }

    @Override
    public long getModificationStamp() { return modificationStamp; }
  }
}

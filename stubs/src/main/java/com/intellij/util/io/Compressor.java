// Stand-in for the IDE platform: writes archives.
package com.intellij.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class Compressor implements AutoCloseable {
  public abstract void addFile(String entryName, byte[] content) throws IOException;

  /** A zip archive written to a file. */
  public static final class Zip extends Compressor {
    private final ZipOutputStream out;

    public Zip(Path file) throws IOException {
      OutputStream stream = Files.newOutputStream(file);
      out = new ZipOutputStream(stream);
    }

    @Override
    public void addFile(String entryName, byte[] content) throws IOException {
      out.putNextEntry(new ZipEntry(entryName));
      out.write(content);
      out.closeEntry();
    }

    @Override
    public void close() throws IOException { out.close(); }
  }
}

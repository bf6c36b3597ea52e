// Stand-in for the IDE platform: helpers for binary streams.
package com.intellij.util.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class IOUtil {
  private IOUtil() { }

  public static <T> byte[] toBytes(T value, DataExternalizer<T> externalizer) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      externalizer.save(out, value);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }
}

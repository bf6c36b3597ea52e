// Stand-in for the IDE platform: writes values of one type to a binary stream.
package com.intellij.util.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Only saving is declared here; the platform interface also reads values back.
 */
public interface DataExternalizer<T> {
  void save(DataOutput out, T value) throws IOException;
}

// Stand-in for the IDE platform: saves the memory settings the user edits into an options file.
package com.intellij.diagnostic;

import java.io.IOException;
import java.nio.file.Path;

public class EditMemorySettingsServiceImpl {
  /** Where edited options are written; null if they cannot be. */
  public Path getUserOptionsFile() { return VMOptions.getUserOptionsFile(); }

  public void save(VMOptions.MemoryKind option, int value) throws IOException {
    Path file = getUserOptionsFile();
    if (file != null) VMOptions.setOption(file, option, value);
  }
}

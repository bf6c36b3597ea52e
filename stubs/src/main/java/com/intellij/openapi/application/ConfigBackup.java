// Stand-in for the IDE platform: where the configuration is moved when it is reset: a sibling folder named after it, numbered when taken.
package com.intellij.openapi.application;

import java.nio.file.Files;
import java.nio.file.Path;

public final class ConfigBackup {
  private ConfigBackup() { }

  public static Path getNextBackupPath(Path configDir) {
    Path backup = configDir.resolveSibling(configDir.getFileName() + "-backup");
    for (int i = 1; Files.exists(backup); i++) backup = configDir.resolveSibling(configDir.getFileName() + "-backup-" + i);
    return backup;
  }
}

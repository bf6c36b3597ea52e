// Stand-in for the IDE platform: reads and writes the JVM options files of the IDE (the bundled one and the user's).
package com.intellij.diagnostic;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VMOptions {
  /** A memory option, in megabytes. */
  public enum MemoryKind {
    HEAP("Xmx");

    public final String optionName;

    MemoryKind(String optionName) { this.optionName = optionName; }

    private Pattern pattern() { return Pattern.compile("-" + optionName + "(\\d+)([kKmMgG]?)"); }
  }

  private VMOptions() { }

  /** The options file shipped with the IDE: the file named by the vm.options.file property, else bin/ide64.vmoptions under the working directory. */
  public static Path getPlatformOptionsFile() {
    String explicit = System.getProperty("vm.options.file");
    return explicit != null ? Path.of(explicit) : Path.of(System.getProperty("user.dir"), "bin", "ide64.vmoptions");
  }

  /** The user's options file, in the configuration directory; its options override the platform file's. */
  public static Path getUserOptionsFile() {
    // Never null in this stub, unlike the platform, whose user options file is null when it cannot
    // be located.
    String config = System.getProperty("ide.config.path", Path.of(System.getProperty("user.home"), ".config", "split-backend").toString());
    return Path.of(config, "ide64.vmoptions");
  }

  public static Charset getFileCharset() { return StandardCharsets.UTF_8; }

  /** The value in megabytes: of the running JVM if effective, else the last one in the user's file, then the platform file; -1 if none. */
  public static long readOption(MemoryKind kind, boolean effective) {
    if (effective && kind == MemoryKind.HEAP) return Runtime.getRuntime().maxMemory() >> 20;
    for (Path file : List.of(getUserOptionsFile(), getPlatformOptionsFile())) {
      long value = -1;
      for (String line : lines(file)) {
        Matcher m = kind.pattern().matcher(line.trim());
        if (m.matches()) value = toMegabytes(Long.parseLong(m.group(1)), m.group(2));
      }
      if (value >= 0) return value;
    }
    return -1;
  }

  public static void setOption(MemoryKind kind, int value) throws IOException { setOption(getUserOptionsFile(), kind, value); }

  /** Replaces the option's lines in the file with one line holding the value, keeping the other lines. */
  static void setOption(Path file, MemoryKind kind, int value) throws IOException {
    List<String> result = new ArrayList<>();
    for (String line : lines(file)) {
      if (!kind.pattern().matcher(line.trim()).matches()) result.add(line);
    }
    result.add("-" + kind.optionName + value + "m");
    if (file.getParent() != null) Files.createDirectories(file.getParent());
    Files.write(file, result, getFileCharset());
  }

  private static List<String> lines(Path file) {
    try {
      return Files.exists(file) ? Files.readAllLines(file, getFileCharset()) : List.of();
    }
    catch (IOException e) {
      return List.of();
    }
  }

  private static long toMegabytes(long value, String unit) {
    return switch (unit.toLowerCase()) {
      case "k" -> value >> 10;
      case "g" -> value << 10;
      case "m" -> value;
      default -> value >> 20;
    };
  }
}

// Stand-in for the IDE platform: the kind of a piece of console text (output, error, input, ...) and its colours key.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessOutputType;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.Key;

public class ConsoleViewContentType {
  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT", key("CONSOLE_NORMAL_OUTPUT"));
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT", key("CONSOLE_ERROR_OUTPUT"));
  public static final ConsoleViewContentType SYSTEM_OUTPUT = new ConsoleViewContentType("SYSTEM_OUTPUT", key("CONSOLE_SYSTEM_OUTPUT"));
  public static final ConsoleViewContentType USER_INPUT = new ConsoleViewContentType("USER_INPUT", key("CONSOLE_USER_INPUT"));

  private final String name;
  private final TextAttributesKey attributesKey;

  public ConsoleViewContentType(String name, TextAttributesKey attributesKey) {
    this.name = name;
    this.attributesKey = attributesKey;
  }

  private static TextAttributesKey key(String externalName) { return TextAttributesKey.createTextAttributesKey(externalName); }

  /** The content type that text of a process stream is printed with. */
  public static ConsoleViewContentType getConsoleViewType(Key<?> processOutputType) {
    if (processOutputType == ProcessOutputType.STDERR) return ERROR_OUTPUT;
    if (processOutputType == ProcessOutputType.SYSTEM) return SYSTEM_OUTPUT;
    return NORMAL_OUTPUT;
  }

  public String getName() { return name; }

  public TextAttributesKey getAttributesKey() { return attributesKey; }

  @Override
  public String toString() { return name; }
}

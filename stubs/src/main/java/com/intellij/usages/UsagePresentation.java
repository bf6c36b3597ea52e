// Stand-in for the IDE platform: how a usage is shown (its line as styled pieces of text, and an icon).
package com.intellij.usages;

import javax.swing.Icon;

public interface UsagePresentation {
  TextChunk[] getText();

  /** The text without styles. */
  default String getPlainText() {
    StringBuilder s = new StringBuilder();
    for (TextChunk chunk : getText()) s.append(chunk.getText());
    return s.toString();
  }

  Icon getIcon();
}

// Stand-in for the IDE platform: rainbow highlighting, which gives each identifier one of a few colours.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.colors.TextAttributesKey;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RainbowHighlighter {
  private static final int COLORS = 5;

  private RainbowHighlighter() { }

  /** The demo-text tag of each rainbow colour, with its attributes key. */
  public static Map<String, TextAttributesKey> getRainbowRegereratedKeyMap() {
    Map<String, TextAttributesKey> result = new LinkedHashMap<>();
    for (int i = 1; i <= COLORS; i++) {
      result.put("rainbow_color" + i, TextAttributesKey.createTextAttributesKey("RAINBOW_COLOR" + i));
    }
    return result;
  }
}

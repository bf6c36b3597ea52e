// Stand-in for the IDE platform: takes the <tag>...</tag> markup out of a demo text, keeping the tagged ranges.
package com.intellij.application.options.colors.highlighting;

import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.TextAttributesKey;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HighlightsExtractor {
  private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z_][\\w.]*)>");

  private final Map<String, TextAttributesKey> tags;
  private final Map<String, TextAttributesKey> inlineElements;
  private final Map<String, ColorKey> colorKeys;

  public HighlightsExtractor(Map<String, TextAttributesKey> tags, Map<String, TextAttributesKey> inlineElements, Map<String, ColorKey> colorKeys) {
    this.tags = tags == null ? Map.of() : tags;
    this.inlineElements = inlineElements == null ? Map.of() : inlineElements;
    this.colorKeys = colorKeys == null ? Map.of() : colorKeys;
  }

  /** The text without the known tags; each tagged range with an attributes key is added to highlights. Unknown tags stay in the text. */
  public String extractHighlights(String text, List<? super HighlightData> highlights) {
    StringBuilder result = new StringBuilder();
    Deque<Object[]> open = new ArrayDeque<>();
    Matcher m = TAG.matcher(text);
    int last = 0;
    while (m.find()) {
      String name = m.group(2);
      boolean known = tags.containsKey(name) || inlineElements.containsKey(name) || colorKeys.containsKey(name);
      result.append(text, last, known ? m.start() : m.end());
      last = m.end();
      if (!known) continue;
      if (m.group(1).isEmpty()) {
        open.push(new Object[]{name, result.length()});
      }
      else if (!open.isEmpty() && open.peek()[0].equals(name)) {
        int start = (Integer)open.pop()[1];
        TextAttributesKey key = tags.containsKey(name) ? tags.get(name) : inlineElements.get(name);
        if (key != null) highlights.add(new HighlightData(start, result.length(), key));
      }
    }
    result.append(text, last, text.length());
    return result.toString();
  }
}

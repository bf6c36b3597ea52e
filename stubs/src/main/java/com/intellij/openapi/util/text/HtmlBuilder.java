// Stand-in for the IDE platform: builds HTML from pieces; plain strings are escaped.
package com.intellij.openapi.util.text;

import java.util.ArrayList;
import java.util.List;

public final class HtmlBuilder {
  private final List<HtmlChunk> chunks = new ArrayList<>();

  public HtmlBuilder append(String text) { return append(HtmlChunk.text(text)); }

  public HtmlBuilder append(HtmlChunk chunk) {
    chunks.add(chunk);
    return this;
  }

  public HtmlBuilder br() { return append(HtmlChunk.br()); }

  public HtmlChunk.Element wrapWith(HtmlChunk.Element element) { return element.children(chunks); }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    chunks.forEach(sb::append);
    return sb.toString();
  }
}

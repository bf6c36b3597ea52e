// Stand-in for the IDE platform: a piece of HTML: escaped text, or an element around other pieces.
package com.intellij.openapi.util.text;

import java.util.ArrayList;
import java.util.List;

public abstract class HtmlChunk {
  public static HtmlChunk text(String text) {
    String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return new HtmlChunk() {
      @Override public String toString() { return escaped; }
    };
  }

  public static Element br() { return new Element("br"); }

  public static Element html() { return new Element("html"); }

  public static final class Element extends HtmlChunk {
    private final String tag;
    private final List<HtmlChunk> children = new ArrayList<>();

    private Element(String tag) { this.tag = tag; }

    public Element children(List<HtmlChunk> chunks) {
      Element copy = new Element(tag);
      copy.children.addAll(children);
      copy.children.addAll(chunks);
      return copy;
    }

    @Override
    public String toString() {
      if (children.isEmpty()) return "<" + tag + "/>";
      StringBuilder sb = new StringBuilder("<").append(tag).append(">");
      children.forEach(sb::append);
      return sb.append("</").append(tag).append(">").toString();
    }
  }
}

// Stand-in for the IDE platform: text in coloured fragments, held as parallel lists of texts and attributes.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

public class SimpleColoredText {
  private final List<String> texts = new ArrayList<>();
  private final List<SimpleTextAttributes> attributes = new ArrayList<>();

  public SimpleColoredText() { }

  public SimpleColoredText(String fragment, SimpleTextAttributes attributes) { append(fragment, attributes); }

  public void append(String fragment, SimpleTextAttributes attributes) {
    texts.add(fragment);
    this.attributes.add(attributes);
  }

  public List<String> getTexts() { return texts; }

  public List<SimpleTextAttributes> getAttributes() { return attributes; }

  @Override
  public String toString() { return String.join("", texts); }
}

// Stand-in for the IDE platform: a separator line (with optional text) above a value of a list popup.
package com.intellij.openapi.ui.popup;

public class ListSeparator {
  private final String text;

  public ListSeparator(String text) { this.text = text; }

  public String getText() { return text; }
}

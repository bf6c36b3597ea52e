// Stand-in for the IDE platform: the text a component shows while it is empty.
package com.intellij.util.ui;

public class StatusText {
  private String text = "";

  public String getText() { return text; }

  public StatusText setText(String text) {
    this.text = text == null ? "" : text;
    return this;
  }

  public StatusText appendText(String text) {
    this.text += text;
    return this;
  }
}

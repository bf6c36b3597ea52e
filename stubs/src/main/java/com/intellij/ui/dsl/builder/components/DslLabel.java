// Stand-in for the IDE platform: the label of the UI DSL: HTML text (links included) shown in an editor pane, keeping the text the user gave.
package com.intellij.ui.dsl.builder.components;

import javax.swing.JEditorPane;

public class DslLabel extends JEditorPane {
  private String userText;

  public DslLabel() {
    super("text/html", "");
    setEditable(false);
  }

  /** The text as given, before it was made HTML. */
  public String getUserText() { return userText; }

  public void setUserText(String text) {
    userText = text;
    setText(text == null ? "" : "<html><body>" + text + "</body></html>");
  }
}

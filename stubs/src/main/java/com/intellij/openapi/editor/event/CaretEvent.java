// Stand-in for the IDE platform: a caret that moved, appeared or went.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import java.util.EventObject;

public class CaretEvent extends EventObject {
  private final Caret caret;

  public CaretEvent(Caret caret) {
    super(caret.getEditor());
    this.caret = caret;
  }

  public Editor getEditor() { return (Editor)getSource(); }

  public Caret getCaret() { return caret; }
}

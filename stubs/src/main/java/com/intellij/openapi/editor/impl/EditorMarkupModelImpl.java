// Stand-in for the IDE platform: the markup model of one editor, with its error stripe renderer.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.ErrorStripeRenderer;

public class EditorMarkupModelImpl extends MarkupModelImpl {
  private ErrorStripeRenderer errorStripeRenderer;

  public EditorMarkupModelImpl(Document document) { super(document); }

  public ErrorStripeRenderer getErrorStripeRenderer() { return errorStripeRenderer; }

  public void setErrorStripeRenderer(ErrorStripeRenderer renderer) { errorStripeRenderer = renderer; }
}

// Stand-in for the IDE platform: places components inside editors.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.ComponentInlayRenderer;
import javax.swing.JComponent;

public final class EditorEmbeddedComponentManager {
  private EditorEmbeddedComponentManager() { }

  /** A component inlay as wide as the whole editor. */
  public static class FullEditorWidthRenderer extends ComponentInlayRenderer<JComponent> {
    public FullEditorWidthRenderer(JComponent component) { super(component); }
  }
}

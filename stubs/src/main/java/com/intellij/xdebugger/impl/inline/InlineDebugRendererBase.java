// Stand-in for the IDE platform: the renderer of a value shown inline in the editor while debugging.
package com.intellij.xdebugger.impl.inline;

import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.ui.SimpleColoredText;

public abstract class InlineDebugRendererBase {
  /** x of the remove-watch icon inside the inlay. */
  public abstract int getRemoveXCoordinate();

  /** x where the text starts inside the inlay. */
  public abstract int getTextStartXCoordinate();

  /** The text shown, with its styles. */
  public abstract SimpleColoredText getPresentation();

  public abstract void onClick(Inlay<?> inlay, EditorMouseEvent event);

  public abstract boolean isInExecutionPointCached();

  public abstract boolean isCustomNode();

  public abstract boolean isErrorMessage();

  /** Null for the ordinary rendering. */
  public abstract String getSpecialRenderId();
}

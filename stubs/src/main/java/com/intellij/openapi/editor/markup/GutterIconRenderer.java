// Stand-in for the IDE platform: an icon in the gutter for a highlighter, with its tooltip, click actions and menu.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import javax.swing.Icon;

public abstract class GutterIconRenderer {
  public abstract Icon getIcon();

  public String getTooltipText() { return null; }

  public AnAction getClickAction() { return null; }

  public AnAction getMiddleButtonClickAction() { return null; }

  public AnAction getRightButtonClickAction() { return null; }

  public ActionGroup getPopupMenuActions() { return null; }

  public GutterDraggableObject getDraggableObject() { return null; }
}

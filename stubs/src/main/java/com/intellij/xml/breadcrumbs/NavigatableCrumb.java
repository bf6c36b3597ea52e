// Stand-in for the IDE platform: a breadcrumb that can take the editor to what it stands for.
package com.intellij.xml.breadcrumbs;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.ui.components.breadcrumbs.Crumb;

public interface NavigatableCrumb extends Crumb {
  /** The range highlighted while the crumb is hovered, if any. */
  TextRange getHighlightRange();

  void navigate(Editor editor, boolean withSelection);
}

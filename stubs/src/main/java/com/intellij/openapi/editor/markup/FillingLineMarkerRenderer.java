// Stand-in for the IDE platform: a line marker that fills its area, with an optional icon.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import javax.swing.Icon;

public interface FillingLineMarkerRenderer extends LineMarkerRendererEx {
  TextAttributesKey getTextAttributesKey();

  default Icon getIcon() { return null; }

  default int getMaxWidth() { return 8; }
}

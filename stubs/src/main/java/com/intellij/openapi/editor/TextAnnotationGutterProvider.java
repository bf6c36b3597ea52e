// Stand-in for the IDE platform: per-line text shown in the gutter (e.g. blame).
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.ColorKey;
import java.awt.Color;

public interface TextAnnotationGutterProvider {
  String getLineText(int line, Editor editor);

  String getToolTip(int line, Editor editor);

  ColorKey getColor(int line, Editor editor);

  Color getBgColor(int line, Editor editor);
}

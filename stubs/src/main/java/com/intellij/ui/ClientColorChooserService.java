// Stand-in for the IDE platform: shows the colour dialog and popup for one client (a per-client application service the plugin provides for remote clients).
package com.intellij.ui;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.picker.ColorListener;
import com.intellij.ui.picker.ColorPickerPopupCloseListener;
import java.awt.Color;
import java.awt.Component;
import java.util.List;

public interface ClientColorChooserService {
  Color showDialog(Project project, Component parent, String caption, Color preselectedColor, boolean enableOpacity,
                   List<? extends ColorPickerListener> listeners, boolean opacityInPercent);

  void showPopup(Project project, Color currentColor, ColorListener listener, RelativePoint location, boolean showAlpha,
                 boolean showAlphaAsPercent, ColorPickerPopupCloseListener popupCloseListener);

  void showPopup(Project project, Color currentColor, Editor editor, ColorListener listener, boolean showAlpha,
                 boolean showAlphaAsPercent, ColorPickerPopupCloseListener popupCloseListener);
}

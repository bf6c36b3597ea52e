// Stand-in for the IDE platform: a widget of the status bar, with its presentation.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;
import java.awt.event.MouseEvent;
import javax.swing.Icon;

public interface StatusBarWidget extends Disposable {
  String ID();

  default WidgetPresentation getPresentation() { return null; }

  default void install(StatusBar statusBar) { }

  @Override
  default void dispose() { }

  interface WidgetPresentation {
    default String getTooltipText() { return null; }

    default String getShortcutText() { return null; }

    default Consumer<MouseEvent> getClickConsumer() { return null; }
  }

  interface TextPresentation extends WidgetPresentation {
    String getText();

    float getAlignment();
  }

  interface IconPresentation extends WidgetPresentation {
    Icon getIcon();
  }

  interface MultipleTextValuesPresentation extends WidgetPresentation {
    String getSelectedValue();

    default Icon getIcon() { return null; }
  }
}

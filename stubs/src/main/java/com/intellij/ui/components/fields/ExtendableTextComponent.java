// Stand-in for the IDE platform: a text component with icons (extensions) inside it that act when clicked.
package com.intellij.ui.components.fields;

import java.util.List;
import javax.swing.Icon;

public interface ExtendableTextComponent {
  /** An icon inside the field, before or after the text, with its click action. */
  interface Extension {
    Icon getIcon(boolean hovered);

    default boolean isIconBeforeText() { return false; }

    default String getTooltip() { return null; }

    default Runnable getActionOnClick() { return () -> { }; }
  }

  List<Extension> getExtensions();

  void addExtension(Extension extension);
}

// Stand-in for the IDE platform: shows settings pages one at a time; makes a page's component, filled from the settings.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import javax.swing.JComponent;

public final class ConfigurableCardPanel {
  private ConfigurableCardPanel() { }

  public static JComponent createConfigurableComponent(Configurable configurable) {
    JComponent component = configurable.createComponent();
    configurable.reset();
    return component;
  }
}

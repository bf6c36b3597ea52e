// Stand-in for the IDE platform: an editor of some settings object (a run configuration, ...): its component, reset from and applied to the object.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public abstract class SettingsEditor<Settings> {
  private JComponent component;

  protected abstract void resetEditorFrom(Settings s);

  protected abstract void applyEditorTo(Settings s) throws ConfigurationException;

  protected abstract JComponent createEditor();

  public final JComponent getComponent() {
    if (component == null) component = createEditor();
    return component;
  }

  public final void resetFrom(Settings s) { resetEditorFrom(s); }

  public final void applyTo(Settings s) throws ConfigurationException { applyEditorTo(s); }
}

// Stand-in for the IDE platform: highlights, over a settings page, the options matching the settings search; updating asks its updater what to mark.
package com.intellij.openapi.options.newEditor;

import com.intellij.openapi.options.Configurable;
import java.awt.EventQueue;
import java.util.function.Consumer;
import javax.swing.JComponent;

public class SpotlightPainter {
  private final JComponent target;
  private final Consumer<? super SpotlightPainter> updater;
  private boolean visible;

  public SpotlightPainter(JComponent target, Consumer<? super SpotlightPainter> updater) {
    this.target = target;
    this.updater = updater;
  }

  /** Whether matching options are marked now. */
  public boolean isVisible() { return visible; }

  public void updateLater() { EventQueue.invokeLater(this::updateNow); }

  public void updateNow() { updater.accept(this); }

  /** Marks the page's component when the filter has text and matches the page. */
  public void update(SettingsFilter filter, Configurable configurable, JComponent component) {
    // Nothing is painted here, unlike the IDE, which marks the matching options.
    visible = component != null && !filter.getFilterText().isEmpty() && filter.contains(configurable);
    target.repaint();
  }
}

// Stand-in for the IDE platform: two consoles shown one at a time; printing goes to both.
package com.intellij.execution.console;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import java.awt.CardLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DuplexConsoleView<S extends ConsoleView, T extends ConsoleView> extends JPanel implements ConsoleView {
  private static final String PRIMARY = "PRIMARY";
  private static final String SECONDARY = "SECONDARY";

  private final S primary;
  private final T secondary;
  private boolean primaryShown = true;

  public DuplexConsoleView(S primary, T secondary) {
    super(new CardLayout());
    this.primary = primary;
    this.secondary = secondary;
    add(primary.getComponent(), PRIMARY);
    add(secondary.getComponent(), SECONDARY);
  }

  public S getPrimaryConsoleView() { return primary; }

  public void enableConsole(boolean primary) {
    primaryShown = primary;
    ((CardLayout)getLayout()).show(this, primary ? PRIMARY : SECONDARY);
  }

  @Override
  public JComponent getComponent() { return this; }

  @Override
  public void print(String text, ConsoleViewContentType contentType) {
    primary.print(text, contentType);
    secondary.print(text, contentType);
  }

  @Override
  public AnAction[] createConsoleActions() { return (primaryShown ? primary : secondary).createConsoleActions(); }

  @Override
  public void dispose() {
    primary.dispose();
    secondary.dispose();
  }
}

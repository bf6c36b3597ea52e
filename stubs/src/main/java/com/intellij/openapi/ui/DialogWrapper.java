// Stand-in for the IDE platform: a dialog: its content, its OK and Cancel buttons and exit code; its window is a peer.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;

public abstract class DialogWrapper {
  public enum IdeModalityType { IDE, PROJECT, MODELESS }

  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  public static final int CLOSE_EXIT_CODE = CANCEL_EXIT_CODE;
  public static final int NEXT_USER_EXIT_CODE = 2;

  private final DialogWrapperPeer peer;
  private final Disposable disposable = Disposer.newDisposable("DialogWrapper");
  private final Action okAction = new AbstractAction("OK") {
    @Override public void actionPerformed(ActionEvent e) { doOKAction(); }
  };
  private final Action cancelAction = new AbstractAction("Cancel") {
    @Override public void actionPerformed(ActionEvent e) { doCancelAction(); }
  };
  private JComponent contentPanel;
  private boolean resizable = true;
  private int exitCode = CANCEL_EXIT_CODE;
  private boolean disposed;

  protected DialogWrapper(Project project, boolean canBeParent, IdeModalityType ideModalityType) {
    peer = DialogWrapperPeerFactory.getInstance().createPeer(this, project, canBeParent, ideModalityType);
  }

  protected DialogWrapper(Project project, boolean canBeParent) { this(project, canBeParent, IdeModalityType.IDE); }

  protected DialogWrapper(Project project) { this(project, true); }

  protected DialogWrapper(boolean canBeParent) { this(null, canBeParent); }

  /**
   * Builds the window's content: createCenterPanel over a south panel, which holds the place of the error text over
   * a row with a button for each of the dialog's actions (OK, the default button, and Cancel). Call at the end of the
   * subclass constructor.
   */
  protected void init() {
    JPanel panel = new JPanel(new BorderLayout());
    JComponent center = createCenterPanel();
    if (center != null) panel.add(center, BorderLayout.CENTER);
    JPanel buttons = new JPanel();
    for (Action action : new Action[]{okAction, cancelAction}) buttons.add(new JButton(action));
    JPanel south = new JPanel(new BorderLayout());
    south.add(new JPanel(), BorderLayout.CENTER);
    south.add(buttons, BorderLayout.SOUTH);
    panel.add(south, BorderLayout.SOUTH);
    contentPanel = panel;
    getRootPane().setContentPane(panel);
    getRootPane().setDefaultButton((JButton)buttons.getComponent(0));
  }

  protected abstract JComponent createCenterPanel();

  public final DialogWrapperPeer getPeer() { return peer; }

  public final JComponent getContentPanel() { return contentPanel; }

  public final JRootPane getRootPane() { return peer.getRootPane(); }

  public final Disposable getDisposable() { return disposable; }

  public String getTitle() { return peer.getTitle(); }

  public void setTitle(String title) { peer.setTitle(title); }

  public boolean isResizable() { return resizable; }

  public void setResizable(boolean resizable) { this.resizable = resizable; }

  /** Key under which the dialog's size would be remembered; none by default. */
  protected String getDimensionServiceKey() { return null; }

  public final String getDimensionKey() { return getDimensionServiceKey(); }

  public boolean isOKActionEnabled() { return okAction.isEnabled(); }

  public void setOKActionEnabled(boolean enabled) { okAction.setEnabled(enabled); }

  public final int getExitCode() { return exitCode; }

  public final boolean isOK() { return exitCode == OK_EXIT_CODE; }

  public boolean isDisposed() { return disposed; }

  /** Presses the default button (of the root pane, if any), else OK. */
  public void clickDefaultButton() {
    JButton button = getRootPane().getDefaultButton();
    if (button != null) button.doClick();
    else doOKAction();
  }

  protected void doOKAction() {
    if (isOKActionEnabled()) close(OK_EXIT_CODE);
  }

  public void doCancelAction() { close(CANCEL_EXIT_CODE); }

  /** Ends the dialog with the exit code and disposes it. */
  public final void close(int exitCode) {
    if (disposed) return;
    this.exitCode = exitCode;
    disposeIfNeeded();
  }

  public final void disposeIfNeeded() {
    if (disposed) return;
    disposed = true;
    peer.dispose();
    Disposer.dispose(disposable);
  }

  public void show() { peer.show(); }

  /**
   * Shows any dialog here; the platform throws for modeless ones.
   */
  public boolean showAndGet() {
    show();
    return isOK();
  }
}

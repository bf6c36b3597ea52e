// Stand-in for the IDE platform: a dialog: its content, OK/Cancel handling and exit code; its window is a peer.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import java.awt.BorderLayout;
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
  private JComponent contentPanel;
  private boolean okActionEnabled = true;
  private boolean resizable = true;
  private int exitCode = CANCEL_EXIT_CODE;
  private boolean disposed;

  protected DialogWrapper(Project project, boolean canBeParent, IdeModalityType ideModalityType) {
    peer = DialogWrapperPeerFactory.getInstance().createPeer(this, project, canBeParent, ideModalityType);
  }

  protected DialogWrapper(Project project, boolean canBeParent) { this(project, canBeParent, IdeModalityType.IDE); }

  protected DialogWrapper(Project project) { this(project, true); }

  protected DialogWrapper(boolean canBeParent) { this(null, canBeParent); }

  /** Builds the content from createCenterPanel; call at the end of the subclass constructor. */
  protected void init() {
    JPanel panel = new JPanel(new BorderLayout());
    JComponent center = createCenterPanel();
    if (center != null) panel.add(center, BorderLayout.CENTER);
    contentPanel = panel;
    peer.getContentPane().add(panel);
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

  public boolean isOKActionEnabled() { return okActionEnabled; }

  public void setOKActionEnabled(boolean enabled) { okActionEnabled = enabled; }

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
    if (okActionEnabled) close(OK_EXIT_CODE);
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

  public boolean showAndGet() {
    show();
    return isOK();
  }
}

// Stand-in for the IDE platform: dialog windows. With a display a dialog is a Swing dialog, shown and closed as its user does;
// on a host without a screen the peer keeps its content and title but cannot be shown, so showing returns at once and the
// dialog stays unanswered (cancelled).
package com.intellij.openapi.ui.impl;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.DialogWrapperPeer;
import com.intellij.openapi.ui.DialogWrapperPeerFactory;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

@Service
public class DialogWrapperPeerFactoryImpl extends DialogWrapperPeerFactory {
  /**
   * Project and canBeParent are ignored in this stub, which makes an unowned modal dialog where
   * the platform would parent it to the project's frame.
   */
  @Override
  public DialogWrapperPeer createPeer(DialogWrapper wrapper, Project project, boolean canBeParent) { return peer(wrapper, null, true); }

  @Override
  public DialogWrapperPeer createPeer(DialogWrapper wrapper, boolean canBeParent) { return peer(wrapper, null, true); }

  /**
   * PROJECT modality counts as IDE here, and both give an application-modal dialog, unlike the
   * platform, which confines a project-modal dialog to its project.
   */
  @Override
  public DialogWrapperPeer createPeer(DialogWrapper wrapper, Project project, boolean canBeParent, DialogWrapper.IdeModalityType ideModalityType) {
    return peer(wrapper, null, ideModalityType != DialogWrapper.IdeModalityType.MODELESS);
  }

  @Override
  public DialogWrapperPeer createPeer(DialogWrapper wrapper, Component parent, boolean canBeParent) {
    return peer(wrapper, parent == null ? null : SwingUtilities.getWindowAncestor(parent), true);
  }

  @Override
  public DialogWrapperPeer createPeer(DialogWrapper wrapper, boolean canBeParent, DialogWrapper.IdeModalityType ideModalityType) {
    return peer(wrapper, null, ideModalityType != DialogWrapper.IdeModalityType.MODELESS);
  }

  @Override
  public DialogWrapperPeer createPeer(DialogWrapper wrapper, Window owner, boolean canBeParent, DialogWrapper.IdeModalityType ideModalityType) {
    return peer(wrapper, owner, ideModalityType != DialogWrapper.IdeModalityType.MODELESS);
  }

  private static DialogWrapperPeer peer(DialogWrapper wrapper, Window owner, boolean modal) {
    return GraphicsEnvironment.isHeadless() ? new HeadlessPeer(wrapper, modal) : new WindowPeer(wrapper, owner, modal);
  }

  /** A Swing dialog: modal or not, owned by [owner]; its user closing it cancels the dialog, and showing ends when it closes. */
  private static final class WindowPeer extends DialogWrapperPeer {
    private final JDialog dialog;
    private final CompletableFuture<Void> closed = new CompletableFuture<>();

    WindowPeer(DialogWrapper wrapper, Window owner, boolean modal) {
      dialog = new JDialog(owner, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
      dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      dialog.addWindowListener(new WindowAdapter() {
        @Override public void windowClosing(WindowEvent e) { wrapper.doCancelAction(); }
        @Override public void windowClosed(WindowEvent e) { closed.complete(null); }
      });
    }

    @Override public Container getContentPane() { return dialog.getContentPane(); }
    @Override public JRootPane getRootPane() { return dialog.getRootPane(); }
    @Override public boolean isModal() { return dialog.isModal(); }
    @Override public void setModal(boolean modal) { dialog.setModal(modal); }
    @Override public String getTitle() { return dialog.getTitle(); }
    @Override public void setTitle(String title) { dialog.setTitle(title); }
    @Override public boolean isVisible() { return dialog.isVisible(); }

    @Override
    public CompletableFuture<?> show() {
      dialog.pack();
      dialog.setLocationRelativeTo(dialog.getOwner());
      dialog.setVisible(true);
      return closed;
    }

    @Override public void dispose() { dialog.dispose(); }
  }

  private static final class HeadlessPeer extends DialogWrapperPeer {
    private final DialogWrapper wrapper;
    private final JRootPane rootPane = new JRootPane();
    private boolean modal;
    private String title;

    HeadlessPeer(DialogWrapper wrapper, boolean modal) {
      this.wrapper = wrapper;
      this.modal = modal;
    }

    @Override public Container getContentPane() { return rootPane.getContentPane(); }
    @Override public JRootPane getRootPane() { return rootPane; }
    @Override public boolean isModal() { return modal; }
    @Override public void setModal(boolean modal) { this.modal = modal; }
    @Override public String getTitle() { return title; }
    @Override public void setTitle(String title) { this.title = title; }
    @Override public boolean isVisible() { return false; }

    @Override
    public CompletableFuture<?> show() {
      Logger.getInstance(DialogWrapperPeerFactoryImpl.class).info("Dialog '" + title + "' cannot be shown on this host; it is cancelled");
      wrapper.close(DialogWrapper.CANCEL_EXIT_CODE);
      return CompletableFuture.completedFuture(null);
    }

    @Override public void dispose() { }
  }
}

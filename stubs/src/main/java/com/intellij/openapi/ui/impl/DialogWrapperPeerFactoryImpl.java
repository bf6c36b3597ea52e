// Stand-in for the IDE platform: dialog windows on a host without a screen: a peer that keeps its content and
// title but cannot be shown, so showing returns at once and the dialog stays unanswered (cancelled).
package com.intellij.openapi.ui.impl;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.DialogWrapperPeer;
import com.intellij.openapi.ui.DialogWrapperPeerFactory;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import javax.swing.JRootPane;

@Service
public class DialogWrapperPeerFactoryImpl extends DialogWrapperPeerFactory {
  @Override
  public DialogWrapperPeer createPeer(DialogWrapper wrapper, Project project, boolean canBeParent) { return new HeadlessPeer(wrapper, true); }

  @Override
  public DialogWrapperPeer createPeer(DialogWrapper wrapper, boolean canBeParent) { return new HeadlessPeer(wrapper, true); }

  @Override
  public DialogWrapperPeer createPeer(DialogWrapper wrapper, Project project, boolean canBeParent, DialogWrapper.IdeModalityType ideModalityType) {
    return new HeadlessPeer(wrapper, ideModalityType != DialogWrapper.IdeModalityType.MODELESS);
  }

  @Override
  public DialogWrapperPeer createPeer(DialogWrapper wrapper, Component parent, boolean canBeParent) { return new HeadlessPeer(wrapper, true); }

  @Override
  public DialogWrapperPeer createPeer(DialogWrapper wrapper, boolean canBeParent, DialogWrapper.IdeModalityType ideModalityType) {
    return new HeadlessPeer(wrapper, ideModalityType != DialogWrapper.IdeModalityType.MODELESS);
  }

  @Override
  public DialogWrapperPeer createPeer(DialogWrapper wrapper, Window owner, boolean canBeParent, DialogWrapper.IdeModalityType ideModalityType) {
    return new HeadlessPeer(wrapper, ideModalityType != DialogWrapper.IdeModalityType.MODELESS);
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

// Stand-in for the IDE platform: the window behind a DialogWrapper.
package com.intellij.openapi.ui;

import java.awt.Container;
import java.util.concurrent.CompletableFuture;
import javax.swing.JRootPane;

public abstract class DialogWrapperPeer {
  public abstract Container getContentPane();

  public abstract JRootPane getRootPane();

  public abstract boolean isModal();

  public abstract void setModal(boolean modal);

  public abstract String getTitle();

  public abstract void setTitle(String title);

  public abstract boolean isVisible();

  /** Shows the dialog; the future completes when it closes. */
  public abstract CompletableFuture<?> show();

  public abstract void dispose();
}

// Stand-in for the IDE platform: makes the windows of dialogs (an application service the plugin overrides).
package com.intellij.openapi.ui;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.impl.DialogWrapperPeerFactoryImpl;
import java.awt.Component;
import java.awt.Window;

public abstract class DialogWrapperPeerFactory {
  public static DialogWrapperPeerFactory getInstance() {
    Application app = ApplicationManager.getApplication();
    // A registered DialogWrapperPeerFactory service wins; otherwise this stub falls back to its
    // own implementation service.
    DialogWrapperPeerFactory overridden = app.getService(DialogWrapperPeerFactory.class);
    return overridden != null ? overridden : app.getService(DialogWrapperPeerFactoryImpl.class);
  }

  public abstract DialogWrapperPeer createPeer(DialogWrapper wrapper, Project project, boolean canBeParent);

  public abstract DialogWrapperPeer createPeer(DialogWrapper wrapper, boolean canBeParent);

  public abstract DialogWrapperPeer createPeer(DialogWrapper wrapper, Project project, boolean canBeParent,
                                               DialogWrapper.IdeModalityType ideModalityType);

  public abstract DialogWrapperPeer createPeer(DialogWrapper wrapper, Component parent, boolean canBeParent);

  public abstract DialogWrapperPeer createPeer(DialogWrapper wrapper, boolean canBeParent, DialogWrapper.IdeModalityType ideModalityType);

  public abstract DialogWrapperPeer createPeer(DialogWrapper wrapper, Window owner, boolean canBeParent,
                                               DialogWrapper.IdeModalityType ideModalityType);
}

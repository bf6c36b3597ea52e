// Stand-in for the IDE platform: shows message boxes (an application service the plugin overrides).
package com.intellij.openapi.ui.messages;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DoNotAskOption;
import com.intellij.openapi.ui.ExitActionType;
import com.intellij.ui.messages.MessagesServiceImpl;
import java.awt.Component;
import javax.swing.Icon;

public interface MessagesService {
  static MessagesService getInstance() {
    Application app = ApplicationManager.getApplication();
    MessagesService overridden = app.getService(MessagesService.class);
    return overridden != null ? overridden : app.getService(MessagesServiceImpl.class);
  }

  /** Returns the index of the chosen option, or -1 when the box was closed. */
  int showMessageDialog(Project project, Component parentComponent, String message, String title, String[] options, int defaultOptionIndex,
                        int focusedOptionIndex, Icon icon, DoNotAskOption doNotAskOption, boolean alwaysUseIdeaUI, String helpId,
                        String invocationPlace, ExitActionType[] exitActionTypes);
}

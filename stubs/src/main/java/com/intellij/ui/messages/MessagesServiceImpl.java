// Stand-in for the IDE platform: message boxes on a host without a screen: none is shown; a test's answer is taken, else the caller's default option.
package com.intellij.ui.messages;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DoNotAskOption;
import com.intellij.openapi.ui.ExitActionType;
import com.intellij.openapi.ui.TestDialog;
import com.intellij.openapi.ui.TestDialogManager;
import com.intellij.openapi.ui.messages.MessagesService;
import java.awt.Component;
import javax.swing.Icon;

@Service
public class MessagesServiceImpl implements MessagesService {
  @Override
  public int showMessageDialog(Project project, Component parentComponent, String message, String title, String[] options, int defaultOptionIndex,
                               int focusedOptionIndex, Icon icon, DoNotAskOption doNotAskOption, boolean alwaysUseIdeaUI, String helpId,
                               String invocationPlace, ExitActionType[] exitActionTypes) {
    TestDialog testDialog = TestDialogManager.getTestImplementation();
    // No dialog is built in this stub, so the options, icon, help id and do-not-ask option go
    // unused.
    if (testDialog != null) return testDialog.show(message);
    Logger.getInstance(MessagesServiceImpl.class).info("Message box '" + title + "' cannot be shown on this host; answered with option " +
                                                       defaultOptionIndex + ": " + message);
    return defaultOptionIndex;
  }
}

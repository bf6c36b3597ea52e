// Stand-in for the IDE platform: message boxes, shown through MessagesService. A question (yes/no, OK/cancel) has its
// negative answer as default, so that a host without a screen accepts nothing unseen.
package com.intellij.openapi.ui;

import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.messages.MessagesService;
import javax.swing.Icon;
import javax.swing.UIManager;

public class Messages {
  public static final int OK = 0;
  public static final int YES = 0;
  public static final int NO = 1;
  public static final int CANCEL = 2;

  /**
   * These are Swing's option pane icons, where the platform gives the IDE's own message icons.
   */
  public static Icon getErrorIcon() { return UIManager.getIcon("OptionPane.errorIcon"); }

  public static Icon getWarningIcon() { return UIManager.getIcon("OptionPane.warningIcon"); }

  public static Icon getQuestionIcon() { return UIManager.getIcon("OptionPane.questionIcon"); }

  public static Icon getInformationIcon() { return UIManager.getIcon("OptionPane.informationIcon"); }

  public static void showMessageDialog(Project project, String message, String title, Icon icon) {
    show(project, message, title, new String[]{CommonBundle.getOkButtonText()}, OK, icon,
         new ExitActionType[]{ExitActionType.OK});
  }

  public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
    int answer = show(project, message, title, new String[]{CommonBundle.getYesButtonText(), CommonBundle.getNoButtonText()}, NO, icon,
                      new ExitActionType[]{ExitActionType.YES, ExitActionType.NO});
    return answer == 0 ? YES : NO;
  }

  public static int showOkCancelDialog(Project project, String message, String title, String okText, String cancelText, Icon icon) {
    int answer = show(project, message, title, new String[]{okText, cancelText}, 1, icon, new ExitActionType[]{ExitActionType.OK, ExitActionType.CANCEL});
    return answer == 0 ? OK : CANCEL;
  }

  private static int show(Project project, String message, String title, String[] options, int defaultOption, Icon icon, ExitActionType[] types) {
    return MessagesService.getInstance().showMessageDialog(project, null, message, title, options, defaultOption, defaultOption, icon, null,
                                                           false, null, null, types);
  }
}

// Stand-in for the IDE platform: the context in which an action is updated or performed.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import java.awt.event.InputEvent;

public class AnActionEvent {
  private final DataContext dataContext;
  private final Presentation presentation;
  private final String place;
  private final ActionUiKind uiKind;
  private final InputEvent inputEvent;
  private UpdateSession updateSession = UpdateSession.EMPTY;

  public AnActionEvent(DataContext dataContext, Presentation presentation, String place, ActionUiKind uiKind, InputEvent inputEvent) {
    this.dataContext = dataContext;
    this.presentation = presentation;
    this.place = place;
    this.uiKind = uiKind;
    this.inputEvent = inputEvent;
  }

  public static AnActionEvent createEvent(DataContext dataContext, Presentation presentation, String place, ActionUiKind uiKind,
                                          InputEvent inputEvent) {
    return new AnActionEvent(dataContext, presentation == null ? new Presentation() : presentation, place, uiKind, inputEvent);
  }

  public static AnActionEvent createFromAnAction(AnAction action, InputEvent inputEvent, String place, DataContext dataContext) {
    return createEvent(dataContext, action.getTemplatePresentation().clone(), place, ActionUiKind.NONE, inputEvent);
  }

  public static AnActionEvent createFromDataContext(String place, Presentation presentation, DataContext dataContext) {
    return createEvent(dataContext, presentation, place, ActionUiKind.NONE, null);
  }

  public final DataContext getDataContext() { return dataContext; }

  public final Presentation getPresentation() { return presentation; }

  public final String getPlace() { return place; }

  public final ActionUiKind getUiKind() { return uiKind; }

  public final InputEvent getInputEvent() { return inputEvent; }

  public final Project getProject() { return getData(CommonDataKeys.PROJECT); }

  public final <T> T getData(DataKey<T> key) { return dataContext.getData(key); }

  public final UpdateSession getUpdateSession() { return updateSession; }

  public final void setUpdateSession(UpdateSession updateSession) { this.updateSession = updateSession; }

  /** The same event with another presentation (for updating a child action). */
  public final AnActionEvent withPresentation(Presentation presentation) {
    AnActionEvent copy = new AnActionEvent(dataContext, presentation, place, uiKind, inputEvent);
    copy.updateSession = updateSession;
    return copy;
  }
}

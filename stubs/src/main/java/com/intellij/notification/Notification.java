// Stand-in for the IDE platform: a notification: texts, actions, link listener and expiry. notify() offers it to the
// notificationRouter extensions, else delivers it on the Notifications topic and keeps it in the ActionCenter.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

public class Notification {
  public static final DataKey<Notification> KEY = DataKey.create("Notification");

  private final String groupId;
  private final String title;
  private final String content;
  private final NotificationType type;
  private final long timestamp = System.currentTimeMillis();
  private final List<AnAction> actions = new ArrayList<>();
  private final List<Runnable> whenExpired = new ArrayList<>();
  private Icon icon;
  private NotificationListener listener;
  private String toolWindowId;
  private boolean important;
  private boolean suggestionType;
  private boolean importantSuggestion;
  private boolean showingPopupSuppressed;
  private boolean expired;

  public Notification(String groupId, String content, NotificationType type) { this(groupId, "", content, type); }

  public Notification(String groupId, String title, String content, NotificationType type) {
    this.groupId = groupId;
    this.title = title;
    this.content = content;
    this.type = type;
  }

  public String getGroupId() { return groupId; }
  public String getTitle() { return title; }
  public String getContent() { return content; }
  public NotificationType getType() { return type; }
  public long getTimestamp() { return timestamp; }
  public Icon getIcon() { return icon; }

  public Notification setIcon(Icon icon) {
    this.icon = icon;
    return this;
  }

  public List<AnAction> getActions() { return List.copyOf(actions); }

  public Notification addAction(AnAction action) {
    actions.add(action);
    return this;
  }

  public NotificationListener getListener() { return listener; }

  public Notification setListener(NotificationListener listener) {
    this.listener = listener;
    return this;
  }

  public String getToolWindowId() { return toolWindowId; }

  public Notification setToolWindowId(String toolWindowId) {
    this.toolWindowId = toolWindowId;
    return this;
  }

  public boolean isImportant() { return important; }

  public Notification setImportant(boolean important) {
    this.important = important;
    return this;
  }

  public boolean isSuggestionType() { return suggestionType; }

  public Notification setSuggestionType(boolean suggestionType) {
    this.suggestionType = suggestionType;
    return this;
  }

  public boolean isImportantSuggestion() { return importantSuggestion; }

  public Notification setImportantSuggestion(boolean importantSuggestion) {
    this.importantSuggestion = importantSuggestion;
    return this;
  }

  public boolean isShowingPopupSuppressed() { return showingPopupSuppressed; }

  public Notification setSuggestionPopupSuppressed(boolean suppressed) {
    this.showingPopupSuppressed = suppressed;
    return this;
  }

  public synchronized boolean isExpired() { return expired; }

  /** Runs the action once the notification expires (at once if it already has). */
  public void whenExpired(Runnable action) {
    synchronized (this) {
      if (!expired) {
        whenExpired.add(action);
        return;
      }
    }
    action.run();
  }

  /**
   * Only marks the notification and runs the expiry actions; the platform's expire also hides the
   * notification's balloon.
   */
  public void expire() {
    List<Runnable> toRun;
    synchronized (this) {
      if (expired) return;
      expired = true;
      toRun = new ArrayList<>(whenExpired);
      whenExpired.clear();
    }
    toRun.forEach(Runnable::run);
  }

  /**
   * Delivery is synchronous on the calling thread; the platform's Notifications.Bus.notify moves
   * it to the event dispatch thread when called elsewhere.
   */
  public void notify(Project project) {
    for (NotificationRouter router : NotificationRouter.EP_NAME.getExtensionList()) {
      if (router.routeNotification(this, project)) return;
    }
    ActionCenter.add(this, project);
    (project != null ? project.getMessageBus() : ApplicationManager.getApplication().getMessageBus()).syncPublisher(Notifications.TOPIC).notify(this);
  }
}

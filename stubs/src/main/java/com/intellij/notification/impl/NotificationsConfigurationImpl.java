// Stand-in for the IDE platform: the display settings of each registered notification group.
package com.intellij.notification.impl;

import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import java.util.Collection;

@Service
public final class NotificationsConfigurationImpl {
  public static NotificationsConfigurationImpl getInstanceImpl() {
    return ApplicationManager.getApplication().getService(NotificationsConfigurationImpl.class);
  }

  /**
   * Built afresh from each group's declared defaults; the platform's applies the user's saved
   * changes to display type and logging.
   */
  public NotificationSettings[] getAllSettings() {
    Collection<NotificationGroup> groups = NotificationGroupManager.getInstance().getRegisteredNotificationGroups();
    return groups.stream().map(g -> new NotificationSettings(g.getDisplayId(), g.getDisplayType(), g.isLogByDefault()))
      .toArray(NotificationSettings[]::new);
  }

  public static final class NotificationSettings {
    private final String groupId;
    private final com.intellij.notification.NotificationDisplayType displayType;
    private final boolean shouldLog;

    public NotificationSettings(String groupId, com.intellij.notification.NotificationDisplayType displayType, boolean shouldLog) {
      this.groupId = groupId;
      this.displayType = displayType;
      this.shouldLog = shouldLog;
    }

    public String getGroupId() { return groupId; }
    public com.intellij.notification.NotificationDisplayType getDisplayType() { return displayType; }
    public boolean isShouldLog() { return shouldLog; }
  }
}

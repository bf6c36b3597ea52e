// Stand-in for the IDE platform: a group of notifications declared in plugin.xml (<notificationGroup>); listeners would hear groups come and go (groups here are fixed at start).
package com.intellij.notification;

import com.intellij.openapi.Disposable;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class NotificationGroup {
  private static final List<BiConsumer<String, Boolean>> listeners = new CopyOnWriteArrayList<>();

  private final String displayId;
  private final NotificationDisplayType displayType;
  private final boolean logByDefault;
  private final String toolWindowId;
  private final boolean hideFromSettings;
  private final String title;

  NotificationGroup(String displayId, NotificationDisplayType displayType, boolean logByDefault, String toolWindowId,
                    boolean hideFromSettings, String title) {
    this.displayId = displayId;
    this.displayType = displayType;
    this.logByDefault = logByDefault;
    this.toolWindowId = toolWindowId;
    this.hideFromSettings = hideFromSettings;
    this.title = title;
  }

  public String getDisplayId() { return displayId; }
  public NotificationDisplayType getDisplayType() { return displayType; }
  public boolean isLogByDefault() { return logByDefault; }
  public String getToolWindowId() { return toolWindowId; }
  public boolean isHideFromSettings() { return hideFromSettings; }

  /** The title of a registered group, or null. */
  public static String getGroupTitle(String groupId) {
    NotificationGroup group = NotificationGroupManager.getInstance().getNotificationGroup(groupId);
    return group == null ? null : group.title;
  }

  /**
   * The listener gets (group id, true) when a group is added and (group id, false) when it is removed,
   * until parentDisposable is disposed.
   */
  public static void addGroupListener(Disposable parentDisposable, BiConsumer<String, Boolean> listener) {
    ContainerUtil.add(listener, listeners, parentDisposable);
  }
}

// Stand-in for the IDE platform: keeps the notifications shown for each project (or the application) until they expire.
package com.intellij.notification;

import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ActionCenter {
  private static final Map<Project, List<Notification>> notifications = new HashMap<>();

  static void add(Notification notification, Project project) {
    synchronized (notifications) { notifications.computeIfAbsent(project, p -> new ArrayList<>()).add(notification); }
    notification.whenExpired(() -> {
      synchronized (notifications) {
        List<Notification> list = notifications.get(project);
        if (list != null) list.remove(notification);
      }
    });
  }

  /** The unexpired notifications of the project, and those shown without a project. */
  public static List<Notification> getNotifications(Project project) {
    synchronized (notifications) {
      List<Notification> result = new ArrayList<>(notifications.getOrDefault(project, List.of()));
      if (project != null) result.addAll(notifications.getOrDefault(null, List.of()));
      return result;
    }
  }
}

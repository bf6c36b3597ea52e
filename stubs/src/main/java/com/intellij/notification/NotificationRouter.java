// Stand-in for the IDE platform: may take a notification elsewhere instead of showing it (extension point notificationRouter).
package com.intellij.notification;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;

public interface NotificationRouter {
  ExtensionPointName<NotificationRouter> EP_NAME = new ExtensionPointName<>("com.intellij.notificationRouter", NotificationRouter.class);

  /** True when the notification was taken care of. */
  boolean routeNotification(Notification notification, Project project);
}

// Stand-in for the IDE platform: the severity of a notification.
package com.intellij.notification;

public enum NotificationType { IDE_UPDATE, INFORMATION, WARNING, ERROR }

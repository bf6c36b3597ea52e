// Stand-in for the IDE platform: shows notifications as balloons; here only the flag that marks balloon content as a notification.
package com.intellij.notification.impl;

import com.intellij.openapi.util.Key;

public final class NotificationsManagerImpl {
  public static final Key<Object> NOTIFICATION_BALLOON_FLAG = Key.create("NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG");
}

// Stand-in for the IDE platform: hears clicks on links in a notification.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

@FunctionalInterface
public interface NotificationListener {
  void hyperlinkUpdate(Notification notification, HyperlinkEvent event);
}

// Stand-in for the IDE platform: the message-bus topic on which notifications not taken by a router are delivered.
package com.intellij.notification;

import com.intellij.util.messages.Topic;

public interface Notifications {
  Topic<Notifications> TOPIC = new Topic<>("Notifications", Notifications.class);

  void notify(Notification notification);
}

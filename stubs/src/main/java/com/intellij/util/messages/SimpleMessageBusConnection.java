// Stand-in for the IDE platform: a subscription handle on a message bus.
package com.intellij.util.messages;

public interface SimpleMessageBusConnection {
  <L> void subscribe(Topic<L> topic, L handler);

  void disconnect();
}

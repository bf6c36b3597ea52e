// Stand-in for the IDE platform: told when a deferred icon has been computed (an application topic).
package com.intellij.ui;

import com.intellij.util.messages.Topic;
import javax.swing.Icon;

public interface DeferredIconListener {
  Topic<DeferredIconListener> TOPIC = new Topic<>("Deferred icon evaluated", DeferredIconListener.class);

  void evaluated(DeferredIcon deferred, Icon result);
}

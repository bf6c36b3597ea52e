// Stand-in for the IDE platform: told when a balloon is shown (an application topic).
package com.intellij.openapi.ui.popup;

import com.intellij.util.messages.Topic;

public interface BalloonListener {
  Topic<BalloonListener> TOPIC = new Topic<>("Balloon shown", BalloonListener.class);

  void balloonShown(Balloon balloon);
}

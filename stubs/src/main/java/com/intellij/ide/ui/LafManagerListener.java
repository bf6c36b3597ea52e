// Stand-in for the IDE platform: told when the look and feel changes.
package com.intellij.ide.ui;

import com.intellij.util.messages.Topic;

@FunctionalInterface
public interface LafManagerListener {
  Topic<LafManagerListener> TOPIC = new Topic<>("Look and feel", LafManagerListener.class);

  void lookAndFeelChanged(LafManager source);
}

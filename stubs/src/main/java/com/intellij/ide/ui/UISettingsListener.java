// Stand-in for the IDE platform: told when the appearance settings change.
package com.intellij.ide.ui;

import com.intellij.util.messages.Topic;

@FunctionalInterface
public interface UISettingsListener {
  Topic<UISettingsListener> TOPIC = new Topic<>("UI settings", UISettingsListener.class);

  void uiSettingsChanged(UISettings uiSettings);
}

// Stand-in for the IDE platform: hears tool window models needing a new sync.
package com.intellij.ui.viewModel.extraction;

import com.intellij.util.messages.Topic;

public interface ToolWindowViewModelListener {
  Topic<ToolWindowViewModelListener> TOPIC = new Topic<>("tool window view models", ToolWindowViewModelListener.class);

  default void toolWindowChanged(String id) { }

  default void toolWindowsChanged() { }
}

// Stand-in for the IDE platform: hears tool windows being registered, shown, hidden and changed.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.messages.Topic;
import java.util.EventListener;
import java.util.List;

public interface ToolWindowManagerListener extends EventListener {
  Topic<ToolWindowManagerListener> TOPIC = new Topic<>("tool window events", ToolWindowManagerListener.class);

  enum ToolWindowManagerEventType {
    ActivateToolWindow, HideToolWindow, RegisterToolWindow, SetContentUiType, SetLayout, SetShowStripeButton, SetSideTool,
    SetSideToolAndAnchor, SetToolWindowAnchor, SetToolWindowAutoHide, SetToolWindowType, ShowToolWindow, UnregisterToolWindow,
    ToolWindowAvailable, ToolWindowUnavailable, MovedOrResized, MoreButtonUpdated, ShowNames, SetVisibleOnLargeStripe, SideCustomWidth
  }

  default void toolWindowsRegistered(List<String> ids, ToolWindowManager toolWindowManager) { }

  default void toolWindowUnregistered(String id, ToolWindow toolWindow) { }

  default void stateChanged(ToolWindowManager toolWindowManager) { }

  default void stateChanged(ToolWindowManager toolWindowManager, ToolWindow toolWindow, ToolWindowManagerEventType changeType) {
    stateChanged(toolWindowManager);
  }

  default void toolWindowShown(ToolWindow toolWindow) { }
}

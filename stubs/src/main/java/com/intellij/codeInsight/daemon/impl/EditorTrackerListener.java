// Stand-in for the IDE platform: hears that the set of active editors of a project changed.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Editor;
import com.intellij.util.messages.Topic;

import java.util.List;

public interface EditorTrackerListener {
  Topic<EditorTrackerListener> TOPIC = new Topic<>(EditorTrackerListener.class);

  void activeEditorsChanged(List<? extends Editor> activeEditors);
}

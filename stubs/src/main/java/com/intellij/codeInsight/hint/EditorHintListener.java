// Stand-in for the IDE platform: hears that a hint was shown in an editor.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.ui.HintHint;
import com.intellij.ui.LightweightHint;
import com.intellij.util.messages.Topic;

public interface EditorHintListener {
  Topic<EditorHintListener> TOPIC = new Topic<>(EditorHintListener.class);

  void hintShown(Editor editor, LightweightHint hint, @HintManager.HideFlags int flags, HintHint hintInfo);
}

// Stand-in for the IDE platform: hears completion start and stop computing items.
package com.intellij.codeInsight.completion;

import com.intellij.util.messages.Topic;

public interface CompletionPhaseListener {
  Topic<CompletionPhaseListener> TOPIC = new Topic<>(CompletionPhaseListener.class);

  void completionPhaseChanged(boolean isCompletionRunning);
}

// Stand-in for the IDE platform: hears that the active lookup of a project changed.
package com.intellij.codeInsight.lookup;

import com.intellij.util.messages.Topic;

public interface LookupManagerListener {
  Topic<LookupManagerListener> TOPIC = new Topic<>(LookupManagerListener.class);

  void activeLookupChanged(Lookup oldLookup, Lookup newLookup);
}

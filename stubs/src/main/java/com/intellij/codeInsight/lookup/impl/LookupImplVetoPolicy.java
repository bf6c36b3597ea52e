// Stand-in for the IDE platform: may keep a lookup open when its document changes.
package com.intellij.codeInsight.lookup.impl;

import com.intellij.openapi.extensions.ExtensionPointName;

public interface LookupImplVetoPolicy {
  ExtensionPointName<LookupImplVetoPolicy> EP_NAME = new ExtensionPointName<>("com.intellij.lookup.vetoPolicy", LookupImplVetoPolicy.class);

  boolean vetoesHidingOnChange(LookupImpl lookup);
}

// Stand-in for the IDE platform: hears what happens to a lookup.
package com.intellij.codeInsight.lookup;

public interface LookupListener {
  default void currentItemChanged(LookupElement item) { }

  default void itemSelected(LookupElement item) { }

  default void lookupCanceled() { }
}

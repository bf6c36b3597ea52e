// Stand-in for the IDE platform: says whether inserting an item asks the user for more (a dialog or a template).
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.util.Key;

public interface LookupElementInteractivity {
  Key<LookupElementInteractivity> KEY = Key.create("LookupElementInteractivity");

  boolean isInsertHandlerInteractive(LookupElement element);
}

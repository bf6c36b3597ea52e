// Stand-in for the IDE platform: one item of a completion list.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.util.UserDataHolderBase;

public abstract class LookupElement extends UserDataHolderBase {
  /** The text inserted when the item is chosen. */
  public abstract String getLookupString();

  /** Fills in how the item looks; by default its lookup string. */
  public void renderElement(LookupElementPresentation presentation) { presentation.setItemText(getLookupString()); }

  /** A slower renderer for details worked out later, if the item has one. */
  public LookupElementRenderer<LookupElement> getExpensiveRenderer() { return null; }

  public boolean isWorthShowingInAutoPopup() { return true; }

  /** This item, or the item it wraps, as the given type, if it is one. */
  public <T> T as(Class<T> aClass) { return aClass.isInstance(this) ? aClass.cast(this) : null; }

  @Override
  public String toString() { return getLookupString(); }
}
